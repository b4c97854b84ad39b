package oracle.retail.xenvironment.atoms.update.rss;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The channel of a listing feed, which holds its items.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Channel {
    /**
     * The list is final and never replaced, so callers fill the channel through getItems.
     */
    @XmlElement(name = "item")
    private final List<Item> _items = new ArrayList<>();

    /**
     * Gets the items of the channel.
     *
     * @return the live list of items
     */
    public List<Item> getItems() {
        // Returns the field itself, so items added to it are the ones JAXB writes.
        return _items;
    }
}
