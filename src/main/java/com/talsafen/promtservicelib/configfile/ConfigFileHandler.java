/*
 * SAX handler that copies the text of known config elements into ConfigFile's static settings.
 * startElement records the current element name, characters matches that name case-insensitively
 * against the known names and calls the matching setter, and endElement clears the name. Text
 * found between elements is therefore not assigned to anything, and elements with unknown names
 * are ignored.
 */
package com.talsafen.promtservicelib.configfile;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigFileHandler extends DefaultHandler {
  /**
   * Name of the element being read, or "" after an element closes; because it is static, all
   * handler instances share it.
   */
  private static String _string;
  private ConfigFile _configFile = new ConfigFile();

  @Override
  public void startDocument() {
  }
   
  @Override
  public void endDocument() {
  }

  @Override
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
    _string = qName;
  }

  @Override
  public void endElement(String namespaceURI, String localName, String qName) {
    _string = "";
  }

  /**
   * SAX may split one element's text across several characters calls. Each chunk is passed to the
   * setter separately, so a later chunk replaces an earlier one rather than being appended to it.
   */
  @Override public void characters(char[] ch, int start, int length) {
    if (_string.equalsIgnoreCase("URL")) {
      // URL goes through the instance setter on _configFile, while every other name uses a static
      // setter.
      _configFile.setUrl(new String(ch, start, length));
    } else if(_string.equalsIgnoreCase("PassportApiUrl")) {
      ConfigFile.setPassportApiUrl(new String(ch, start, length));
    } else if(_string.equalsIgnoreCase("CloudApiUrl")) {
        ConfigFile.setCloudApiUrl(new String(ch, start, length));
    } else if(_string.equalsIgnoreCase("GoogleClientId")) {
      ConfigFile.setGoogleClientId(new String(ch, start, length));
    } else if(_string.equalsIgnoreCase("FBClientId")) {
      ConfigFile.setFBClientId(new String(ch, start, length));
    } else if(_string.equalsIgnoreCase("VKClientId")) {
      ConfigFile.setVKClientId(new String(ch, start, length));
    } else if(_string.equalsIgnoreCase("RegistrationUrl")) {
      ConfigFile.setPassportRegisterUrl(new String(ch, start, length));
    } else if(_string.equalsIgnoreCase("SubsMonthId")) {
      ConfigFile.setSubsMonthId(new String(ch, start, length));
    } else if(_string.equalsIgnoreCase("SubsYearId")) {
      ConfigFile.setSubsYearId(new String(ch, start, length));
    } else if(_string.equalsIgnoreCase("ContentUrl")) {
      ConfigFile.setContentUrl(new String(ch, start, length));
    } else if(_string.equalsIgnoreCase("RestorePasswordUrl")) {
      ConfigFile.setRestorePasswordUrl(new String(ch, start, length));
    } else if(_string.equalsIgnoreCase("AdmobAppId")) {
      ConfigFile.setAdmobAppId(new String(ch, start, length));
    } else if(_string.equalsIgnoreCase("AdmobUnitId")) {
      ConfigFile.setAdmobUnitId(new String(ch, start, length));
    }
  }

  /**
   * Returns the instance used for the URL setter; all values themselves live in ConfigFile's
   * static fields.
   */
  public ConfigFile getConfigFile() {
    return _configFile;
  }
}
