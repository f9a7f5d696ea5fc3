package net.fennetro.genui;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Javascript events: each constant names a javascript function and its arguments.
 * Group events combine several atomic events.
 */ 

public enum JsEventType {	
	/**
	 * A group constant passes its members to its constructor. Java forbids forward references to
	 * enum constants, so every member must be declared above its group.
	 */
	unspecified("appBean", "eventBean"),
	
	cbEventData("cbEventData", "eventBean"),
	
	onGetAvailableStylescripts("appBean", "eventBean"),
	
	onPoint("geometryPoint", "poiBean", "eventBean"), //				A Point Poi is loaded/updated
	onLineString("geometryLine", "poiBean", "eventBean"), //			A LineString Poi is loaded/updated
	onPolygon("geometryPolygon", "poiBean", "eventBean"), //			A Polygon Poi is loaded/updated
	
	onPoiOpenNewPost("poiBean", "eventBean"), //					A Poi for a new Post is opened
	onPoiOpenEditPost("poiBean", "eventBean"), //					A Poi for editing Post is opened
	/**
	 * Group event: its members are onPoiOpenNewPost and onPoiOpenEditPost. Members must be atomic,
	 * or the constructor throws while the enum is loading.
	 */
	onPoiOpenPost(new JsEventType[]{onPoiOpenNewPost, onPoiOpenEditPost}, "poiBean", "eventBean"), 
	
	onPoiSaveNewPre("poiBean", "plausiBean", "eventBean"), //					A Post is saved first time
	onPoiSaveUpdatePre("poiBean", "plausiBean", "eventBean"), //							A Post is saved
	onPoiSaveNewLocalPre("poiBean", "eventBean"), //	A Post was saved locally
	onPoiSaveUpdateLocalPre("poiBean", "eventBean"), //					A Post was updated locally
	
	onPoiSaveButtonPressedPost("poiBean", "eventBean"),  
	
	onTrackingPointSendPre("geoPoint", "eventBean"), //  A point of a tracking needs to be sent
	
	onPoiSavePre(new JsEventType[]{onPoiSaveNewPre,onPoiSaveUpdatePre}, "poiBean", "plausiBean", "eventBean"),
	onPoiSaveNewPost("poiBean", "eventBean"),
	onPoiSaveUpdatePost("poiBean", "eventBean"), 
	onPoiSavePost(new JsEventType[]{onPoiSaveNewPost,onPoiSaveUpdatePost}, "poiBean", "eventBean"),
	
	onPoiSaveLocalPre(new JsEventType[]{onPoiSaveNewLocalPre,onPoiSaveUpdateLocalPre}, "poiBean", "eventBean"),
		
	onPoiLocationChanged("poiBean", "eventBean"),
	
	onDeviceLocationChanged("poiBean", "eventBean"),
	
	onAttribPoiInPoiChildOpenNewPost("poiBean", "attribBean", "eventBean"), // A child Poi for a new Post is opened, attribute==childId
	onAttribPoiInPoiChildOpenEditPost("poiBean", "attribBean", "eventBean"), // A child Poi for editing Post  is opened , attribute==childId
	onAttribPoiInPoiChildOpenPost(new JsEventType[]{onAttribPoiInPoiChildOpenNewPost, onAttribPoiInPoiChildOpenEditPost}, "poiBean", "attribBean", "eventBean"),
	
	onAttribPoiInPoiChildAddPost("poiBean", "attribBean", "eventBean"), // A child Poi already added, attribute==childId
	onAttribPoiInPoiChildChangePost("poiBean", "attribBean", "eventBean"), // A child Poi already edited, attribute==childId
	onAttribPoiInPoiChildRemovePost("poiBean", "attribBean", "eventBean"), //				A child Poi already deleted, attribute==childId
	onAttribPoiInPoiEditPost(new JsEventType[]{onAttribPoiInPoiChildAddPost, onAttribPoiInPoiChildChangePost, onAttribPoiInPoiChildRemovePost}, "poiBean", "attribBean", "eventBean"),
	
	onAttribSelectBoxDismissPost("poiBean", "attribBean", "eventBean"), // A select box is closed
	onAttribDateTimeChangedPost("poiBean", "attribBean", "eventBean"), //				Date or Time changed
	onAttribEditFocusChangePost("poiBean", "attribBean", "eventBean"), //				TextEdit lost Focus or gained Focus
	onAttribClicked("poiBean", "attribBean", "eventBean"), //				Any View gets clicked
	onAttribContextMenuOpen("poiBean", "attribBean", "menuBean", "eventBean"), // A context menu is about to be opened
	onAttribNextKeyPressed("poiBean", "attribBean", "eventBean"),
	onAttribAfterTextChangedPost("poiBean", "attribBean", "eventBean"), //		user had changed the text
	onAttribBoolCheckedPost("poiBean", "attribBean", "eventBean"), //		user had activated the checkBox
	onAttribBoolUncheckedPost("poiBean", "attribBean", "eventBean"),
	/**
	 * Shares three members with onAttribPoiInPoiEditPost, so those members each have two group
	 * parents.
	 */
	onAttribEdit(new JsEventType[]{onAttribPoiInPoiChildAddPost, onAttribPoiInPoiChildChangePost, onAttribPoiInPoiChildRemovePost, onAttribSelectBoxDismissPost, onAttribDateTimeChangedPost, onAttribEditFocusChangePost, onAttribAfterTextChangedPost, onAttribBoolCheckedPost, onAttribBoolUncheckedPost}, "poiBean", "attribBean", "eventBean"),
	
	onAttribWebViewPageFinished("poiBean", "attribBean", "eventBean"), // A page has finished loading in the webview
	onAttribBlobLoaded("poiBean", "attribBean", "eventBean"), // A resource has finished loading

	onMidnight("poiManagerBean", "eventBean"), // called each midnight
	
	onConnectionEstablished("appBean", "eventBean"),
	
	onAccountProperties("accountBean", "eventBean"),
	onAppResumePost("appBean", "eventBean"),
	onAppPausePre("appBean", "eventBean"),	
	onPoiConfigChange("appBean", "eventBean"), 
	onPoiConfigListOpenPost("poiConfigListBean", "eventBean"),
	
	onTaskListOpenPre("taskListBean", "eventBean"),
	onTaskListOpenPost("taskListBean", "eventBean"),
	
	onTaskListItemVisible("taskListBean", "taskListItem", "eventBean"), // A item in the assignment list has come to the visible range
	
	onGeocodingResult("poiBean", "attribBean", "eventBean"), // The geocoding service has found new coordinates for an address
	
	onBluetooth("bleData", "bluetoothDevice", "eventBean"), // Bluetooth message received

	onBluetoothConnected("bluetoothDevice", "eventBean"),
	onBluetoothDisconnected("bluetoothDevice", "eventBean"),
	
	onPoiExportOpenPost("poiExportBean", "eventBean"),
	
	onIotDataReceived("poiBean", "eventBean"),	
	
	onPoiReceivedPre("poiBean", "eventBean"),
	onPoiReceivedPost("poiBean", "eventBean");

	/**
	 * A TreeSet of enum constants orders by declaration order and drops duplicates, so member and
	 * parent lists always come out in declaration order.
	 */
	final Set<JsEventType> groupMembers = new TreeSet<>();
	final String[] argNames;
	
	// ctor atomic event
	JsEventType(String... argNames) {
		// The array is stored as given. An atomic event with no names gets an empty array and an
		// empty member set.
		this.argNames = argNames;
		
	}
	
	// ctor group
	JsEventType(JsEventType[] jET, String... argNames) {
		// Delegating first sets argNames and creates groupMembers before members are added.
		this(argNames);
		
		if (jET != null) {		
			for(JsEventType jsET: jET) {
				// Only one level of grouping is supported. A group listed as a member throws
				// IllegalArgumentException during enum initialization, and the whole enum then
				// fails to load.
				if (jsET.isGroup()) {
					throw new IllegalArgumentException("Hierarchy depth > 1 is not yet implemented, fix " + this.toString() + " to have member " + jsET.toString());
				}
				groupMembers.add(jsET);
			}
		}
	}
	
	/**
	 * @return List<JsEventType> - attention, the initiator is embedded automatically
	 */
	public List<JsEventType> getFunctionsToBeCalled() {
		// A group lists itself first, then its members. An atomic event lists its parents first,
		// then itself. Example: onAttribPoiInPoiChildAddPost gives [onAttribPoiInPoiEditPost,
		// onAttribEdit, onAttribPoiInPoiChildAddPost].
		List<JsEventType> result = new ArrayList<JsEventType>();
		if (isGroup()) {
			result.add(this);
			result.addAll(groupMembers);
		} else {
			result.addAll(getGroupParents());
			result.add(this);
		}
		
		return result;
	}
	
	/**
	 * @return set of group-parents, empty if none exist
	 */
	public Set<JsEventType> getGroupParents() {
		// Scans every constant on each call; nothing is cached. A group always gets an empty set,
		// because groups are never members.
		Set<JsEventType> result = new TreeSet<JsEventType>();
		for(JsEventType jsET : JsEventType.values()) {
			for(JsEventType member:jsET.groupMembers) {
				if (member == this) {
					result.add(jsET);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * allows pure types and event groups to test for the same event
	 * @param groupOrEventType
	 * @return true if equal or groupOrEventType is a group containing this type
	 */
	public boolean isInstanceOfEvent(JsEventType groupOrEventType) {
		if (this == groupOrEventType) {
			return true;
		}
		
		// Matching only goes upward: an atomic member matches its group, but a group never matches
		// one of its members.
		for(JsEventType parent: getGroupParents()) {
			if (parent == groupOrEventType) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * group is something like onAttribEdit which combines the eventTypes belonging to it
	 * @return true if the type has group members
	 **/
	public boolean isGroup() {
		return groupMembers.size() > 0;
	}
	
	/**
	 * 
	 * @return true for normal setups (with no group children)<br>
	 */
	public boolean isAtomar() {
		return groupMembers.size() == 0;
	}
			
	/**
	 * 
	 * @return empty array for normal setups, else group childs<br>
	 **/
	public JsEventType[] getGroupMembers() {
		return groupMembers.toArray(new JsEventType[groupMembers.size()]);
	}
	
	/**
	 * Builds an empty JS stub. The function name is the constant name, which is also the name
	 * JsWrapper looks up in the scope. Example: onMidnight gives "function
	 * onMidnight(poiManagerBean, eventBean) { \n}".
	 */
	public String createJsFunctionCode(boolean addComment) {
		StringBuilder sb = new StringBuilder(128);
		if (addComment) {
			sb.append("/**\n");
			for(String argName: argNames) {
				sb.append(" * @param {Object} ").append(argName).append("\n");					
			}
			sb.append(" * @return void\n */\n");
		}
		sb.append("function ").append(this.name()).append("(").append(String.join(", ", argNames)).append(") { \n}");
		return sb.toString();
	}
	
	public static void main(String[] args) {
		// Prints a stub with parameter comments for every constant, groups included.
		for(JsEventType jsET: values()) {
			System.out.println(jsET.createJsFunctionCode(true) + "\n");					
		}
	}
}
