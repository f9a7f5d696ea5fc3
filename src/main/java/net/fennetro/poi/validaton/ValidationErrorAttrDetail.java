/*
 * Describes one attribute-level validation error and merges such errors into a ValidationObject.
 * Every static toValidationObject overload delegates to the five-argument version, which creates
 * the ValidationObject and its ValidationExceptionObject on demand and appends a new detail to the
 * exception's detail collection. Calling it repeatedly with the same ValidationObject accumulates
 * errors in one list.
 */
package net.fennetro.poi.validaton;

import java.util.ArrayList;
import java.util.Collection;

import net.fennetro.util.ErrorCode;

public class ValidationErrorAttrDetail {
	
	private String errorCode;
	private String errorMsg;  // Error message: Indicates what is missing or wrong (translated) 
	private String attribId;  // Label of the attribute affected, should be translated
	private String guid;      // only set if validation checks are switched to specific poi's

	/**
	 * Stores the error code as its string form, so errorCode must not be null here. The argument
	 * order (attribId before errorMsg) differs from the toValidationObject overloads.
	 */
	public ValidationErrorAttrDetail(ErrorCode errorCode, String attribId, String errorMsg, String guid) {
		this.errorCode = errorCode.getErrorCode();
		this.errorMsg = errorMsg;
		this.attribId = attribId;
		this.guid    = guid;
	}
	
	
	public ValidationErrorAttrDetail(ErrorCode errorCode, String attribId, String errorMsg) {
		this(errorCode, attribId, errorMsg, null);
	}


	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public String getAttribId() {
		return attribId;
	}

	public void setAttribId(String attribId) {
		this.attribId = attribId;
	}
	
	public String getGuid() {
		return guid;
	}
	
	public void setGuid(String guid) {
		this.guid = guid;
	}
	
	
	public static ValidationObject toValidationObject(ErrorCode errorCode, String errorMsg, String attribId, String guid) {
		return toValidationObject(null, errorCode, errorMsg, attribId, guid);
	}
	
	public static ValidationObject toValidationObject(ErrorCode errorCode, String errorMsg, String attribId) {
		return toValidationObject(null, errorCode, errorMsg, attribId, null);
	}
	
	public static ValidationObject toValidationObject(ErrorCode errorCode, String errorMsg) {
		return toValidationObject(null, errorCode, errorMsg, null, null);
	}
		

	public static ValidationObject toValidationObject(ValidationObject vo, ErrorCode errorCode, String errorMsg) {
		return toValidationObject(vo, errorCode, errorMsg, null, null);
	}
	
	
	/**
	 * A null errorCode becomes INTERNAL_UNKNOWN and a null attribId becomes that code's
	 * description, so every detail has both. When vo has no exception yet, one is created with
	 * USER_ILLEGALARGUMENT and the message "Validation Errors"; an existing exception keeps its
	 * code and message.
	 */
	public static ValidationObject toValidationObject(ValidationObject vo, ErrorCode errorCode, String errorMsg, String attribId, String guid) {

		if (errorCode == null) {
			errorCode = ErrorCode.INTERNAL_UNKNOWN;
		}

		if (attribId == null) {
			attribId = errorCode.getDescription();
		}

		if ( vo == null )
			vo = new ValidationObject();
		
		
		ValidationExceptionObject eo = vo.getException();
		Collection vedAttrDetailLst = null;

		// setDetails runs in both sub-cases, so an existing exception with null details also gets
		// the new list.
		if (eo == null || eo.getDetails() == null) {
			vedAttrDetailLst = new ArrayList<ValidationErrorAttrDetail>();
			if (eo == null) {
				eo = new ValidationExceptionObject(ErrorCode.USER_ILLEGALARGUMENT, "Validation Errors", vedAttrDetailLst);
				vo.setException(eo);
			}	
			eo.setDetails(vedAttrDetailLst);
		}
		else {
			if ( !(eo.getDetails() instanceof java.util.Collection ) ) {
				// It is an object, we wrap it into a list
				vedAttrDetailLst = new ArrayList();
				vedAttrDetailLst.add(eo.getDetails());
				eo.setDetails(vedAttrDetailLst);
			}
			else {
				vedAttrDetailLst = (Collection)eo.getDetails();
			}
		}
		// The detail is appended in place to the collection held by the exception, so when vo was
		// passed in, that same object is returned with one more entry.
		vedAttrDetailLst.add(new ValidationErrorAttrDetail(errorCode, attribId, errorMsg, guid));
		
		return vo;
	}

	
}
