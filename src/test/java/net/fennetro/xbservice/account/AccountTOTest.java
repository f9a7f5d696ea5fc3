package net.fennetro.xbservice.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.fennetro.util.GpsData;
import net.fennetro.util.PropertyPair;

/** Accounts travel as XStream XML; properties of the 2023 form travel as GpsData JSON. */
public class AccountTOTest {

  @Test
  public void accountTravelsAsXmlWithPropertiesAndIoNames() {
    AccountTO account = new AccountTO("joe", "Joe's truck");
    account.setFirstName("Joe");
    account.setLanguage("de");
    account.addAccountProperty("maxSpeed", "80");
    account.addAccountProperty("plate", "B-X 1").setFlag(PropertyPair.FLAG_READONLY);
    account.getAccountProperty("plate").setDurable(true);
    account.addAccountProperty(IoAliasNames.KEY, "in1.labelOn=Plough down,in1.labelOff=Plough up,in1.mapKey=io1");
    account.setProductName("Fleet");
    account.toXmlStr();
    String xml = account.toXmlStr();
    assertEquals(xml.indexOf(AccountTO.KEY_PRODUCT_NAME), xml.lastIndexOf(AccountTO.KEY_PRODUCT_NAME));
    AccountTO back = AccountTO.parse(xml);
    assertEquals("joe", back.getLoginName());
    assertEquals("Joe's truck", back.getAlias());
    assertEquals("Joe", back.getFirstName());
    assertEquals("de", back.getLanguage());
    assertEquals("80", back.getAccountPropertyValue("maxSpeed", ""));
    assertEquals(PropertyPair.FLAG_READONLY, back.getAccountProperty("plate").getFlag());
    assertTrue(back.getAccountProperty("plate").isDurable());
    assertEquals("Plough down", back.getInputAliasName(1, true, "on"));
    assertEquals("Plough up", back.getInputAliasName(1, false, "off"));
    assertEquals("on", back.getInputAliasName(2, true, "on"));
    assertEquals("io1", back.getIoAliasNames().getMapKey("in1", null));
  }

  @Test
  public void propertyTravelsAsGpsDataJson() {
    FennetroProperty2023 property = new FennetroProperty2023();
    property.setGuid("g-1");
    property.setKey("maxSpeed");
    property.setValue("80");
    property.setVisibleAttribute(true);
    property.setPropertyType(FennetroPropertyType.AccountProperty);
    String json = property.toJson2023();
    FennetroProperty2023 back = FennetroProperty2023.fromGpsData(new GpsData(json));
    assertEquals("g-1", back.getGuid());
    assertEquals("maxSpeed", back.getKey());
    assertEquals("80", back.getValueStr(""));
    assertTrue(back.isVisibleAttribute());
    assertEquals(FennetroPropertyType.AccountProperty, back.getPropertyType());
  }
}
