package oracle.retail.xenvironment.atoms.update.rss;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * An item of a listing feed: one file or directory.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Item {
    /**
     * The listing test expects these elements in this order: title, link, length, directory.
     */
    @XmlElement(name = "title")
    private String _title;
    @XmlElement(name = "link")
    private String _link;
    /**
     * Primitive fields are never null, so length and directory are always written, 0 and false
     * unless set.
     */
    @XmlElement(name = "length")
    private long _length;
    @XmlElement(name = "directory")
    private boolean _directory;

    /**
     * Sets the title of the item.
     *
     * @param title the file name
     */
    public void setTitle(String title) {
        _title = title;
    }

    /**
     * Sets the link to the item.
     *
     * @param link the URL of the file
     */
    public void setLink(String link) {
        _link = link;
    }

    /**
     * Sets the length of the item.
     *
     * @param length the length of the file in bytes
     */
    public void setLength(long length) {
        _length = length;
    }

    /**
     * Sets whether the item is a directory.
     *
     * @param directory true if the item is a directory
     */
    public void setDirectory(boolean directory) {
        _directory = directory;
    }
}
