/*
 * SAX handler that builds a list of FileInfo entries from the XML description of one offline
 * direction. It also writes the direction's code attribute into the OfflineDirectionInfo given to
 * the constructor. startElement clears a shared text buffer and opens a new FileInfo on each File
 * tag, characters appends text, and endElement passes the trimmed text of Type, Name, Size and
 * Zipped to the current FileInfo. When File closes, that FileInfo is added to the list.
 */
package com.talsafen.content.engine;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

// разбор XML-описания файлов офлайн-направления
public class OfflineDirectionConfigHandler extends DefaultHandler
{
    private static final String TAG_OFFLINE_DIR = "OfflineDirection";
    private static final String TAG_NAME = "Name";
	private static final String TAG_TYPE = "Type";
    private static final String TAG_FILE = "File";
    private static final String TAG_SIZE = "Size";
	private static final String TAG_ZIP = "Zipped";

	private static final String ATTR_CODE = "code";

    private boolean isOk = false;
    /**
     * Cleared only at element start, so at a closing tag it holds the text since the most recent
     * opening tag.
     */
    private StringBuilder value = new StringBuilder();

    private List<FileInfo> files = new ArrayList<>();
    private FileInfo file;
    private OfflineDirectionInfo info;

    public OfflineDirectionConfigHandler(OfflineDirectionInfo info)
    {
        this.info = info;
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
        this.value.append(ch, start, length);
    }

    @Override
    public void endDocument() throws SAXException
    {
        super.endDocument();
        // Becomes true only when the parser reaches the end of the document, so a parse that
        // throws leaves it false.
        isOk = true;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        super.endElement(uri, localName, qName);

        // Empty or whitespace-only text is skipped, so a child tag with no text leaves its
        // FileInfo field unset.
        String value = this.value.toString().trim();
        if (!TextUtils.isEmpty(value)) {
            endElement(localName, value);
        }

        // The file is added and the slot cleared, so the next File tag starts a new entry.
        if (TAG_FILE.equalsIgnoreCase(localName)) {
            files.add(file);
            file = null;
        }
    }

    public List<FileInfo> getFiles()
    {
        return files;
    }

    /**Возвращает признак успешного формирования*/
    public boolean isOk()
    {
        return(isOk);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        value.setLength(0);
        if (TAG_OFFLINE_DIR.equalsIgnoreCase(localName))
			info.setDirCode(attributes.getValue(ATTR_CODE));
        else if (TAG_FILE.equalsIgnoreCase(localName)) {
            file = new FileInfo();
        }
    }

    /**Обрабатывает закрывающий тэг*/
    private void endElement(String localName, String value)
    {
        if (TAG_TYPE.equalsIgnoreCase(localName)) {
            file.setFileType(value);
        }
        else if (TAG_NAME.equalsIgnoreCase(localName)) {
            file.setFileName(value);
        }
        else if (TAG_SIZE.equalsIgnoreCase(localName)) {
            file.setFileSize(value);
        }
        else if (TAG_ZIP.equalsIgnoreCase(localName)) {
            file.setZipFileSize(value);
        }
    }
}
