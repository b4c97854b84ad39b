package oracle.retail.xenvironment.atoms.update.rss;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root element, rss, of a listing feed.
 */
@XmlRootElement(name = "rss")
@XmlAccessorType(XmlAccessType.FIELD)
public class EnvRSS {
    /**
     * With FIELD access JAXB reads these private fields directly, so no getters are needed; a
     * field left null is omitted from the XML.
     */
    @XmlElement(name = "title")
    private String _title;
    @XmlElement(name = "channel")
    private Channel _channel;

    /**
     * Sets the title of the feed.
     *
     * @param title the title
     */
    public void setTitle(String title) {
        _title = title;
    }

    /**
     * Sets the channel that holds the items of the feed.
     *
     * @param channel the channel
     */
    public void setChannel(Channel channel) {
        _channel = channel;
    }
}
