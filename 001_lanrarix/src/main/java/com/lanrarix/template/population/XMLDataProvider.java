/*
 * Answers data lookups straight from a DOM tree. A string lookup takes the trimmed text of the
 * first matching child element and falls back to an attribute. A list lookup wraps each matching
 * child element in a new provider that shares the filter, interceptors and image list. Every
 * lookup rescans the node's children and applies the filter, so nothing is cached. Images are made
 * on demand by running the text through the interceptors into MemoryDataProvider holders, and
 * cleanup on the root releases them for the whole tree.
 */
package com.lanrarix.template.population;

import com.lanrarix.util.DMProperties;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Data read from an XML document. A key names a child element or an
 * attribute of the current element; the string value of an element is its
 * text, and the repeated child elements of one name are the list of providers
 * under that name. The empty key is the element's own text.
 */
public class XMLDataProvider implements DataProvider, Cleanable
{
    /**
     * Read once when the class loads; by default keys match names ignoring case, so the key Name
     * finds an element named name.
     */
    private static final boolean CASE_SENSITIVE = DMProperties.getBoolean("lanrarix.data.provider.case.sensitive", false);

    private final Node node;
    private final XMLNodeFilter filter;
    private final StringInterceptor[] interceptors;
    /**
     * One list shared with every child provider, so holders created anywhere below are released by
     * the root's cleanup.
     */
    private final List<MemoryDataProvider> images;

    /**
     * @param embeddedMode true: the document element's content is the data; false: the
     *        document element is itself a key of the data
     */
    public XMLDataProvider(Document document, XMLNodeFilter filter, boolean embeddedMode,
            StringInterceptor[] interceptors)
    {
        // In embedded mode lookups start under the document element; otherwise they start at the
        // document node, whose only element child is the document element, so that element's name
        // becomes a key.
        this(embeddedMode ? document.getDocumentElement() : document, filter, interceptors,
                new ArrayList<MemoryDataProvider>());
    }

    private XMLDataProvider(Node node, XMLNodeFilter filter, StringInterceptor[] interceptors,
            List<MemoryDataProvider> images)
    {
        this.node = node;
        this.filter = filter;
        this.interceptors = interceptors;
        this.images = images;
    }

    private boolean nameMatches(String name, String key)
    {
        return CASE_SENSITIVE ? name.equals(key) : name.equalsIgnoreCase(key);
    }

    private boolean included(Node n)
    {
        return filter == null || filter.include(n);
    }

    private List<Element> children(String key)
    {
        List<Element> result = new ArrayList<Element>();
        NodeList list = node.getChildNodes();
        for (int i = 0; i < list.getLength(); i++)
        {
            Node n = list.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && (key == null || nameMatches(n.getNodeName(), key)) && included(n))
            {
                result.add((Element) n);
            }
        }
        return result;
    }

    private Node attribute(String key)
    {
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; attributes != null && i < attributes.getLength(); i++)
        {
            if (nameMatches(attributes.item(i).getNodeName(), key) && included(attributes.item(i)))
            {
                return attributes.item(i);
            }
        }
        return null;
    }

    /** The text of the first child element (or attribute) of the name; the own text for "". */
    private String text(String key)
    {
        if (key == null)
        {
            return null;
        }
        // The empty key takes the text of all descendants joined together.
        if (key.length() == 0)
        {
            return node.getTextContent();
        }
        // A child element wins over an attribute of the same name.
        List<Element> c = children(key);
        if (!c.isEmpty())
        {
            return c.get(0).getTextContent();
        }
        Node a = attribute(key);
        return a == null ? null : a.getNodeValue();
    }

    public String getString(String key)
    {
        String text = text(key);
        return text == null ? null : text.trim();
    }

    public boolean hasStringKey(String key)
    {
        // The check is untrimmed, so an element holding only whitespace counts as present even
        // though getString gives an empty string.
        return text(key) != null;
    }

    /**
     * True for the text "true" or "[[true]]" in any case.
     */
    public boolean getBoolean(String key)
    {
        String text = getString(key);
        // Example: the text " TRUE " trims to TRUE and gives true; any other value, an absent one
        // included, gives false.
        return "true".equalsIgnoreCase(text) || "[[true]]".equalsIgnoreCase(text);
    }

    public boolean hasBooleanKey(String key)
    {
        String text = getString(key);
        // Only the four spellings count, so a key holding yes is a string but not a boolean.
        return text != null && (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")
                || text.equalsIgnoreCase("[[true]]") || text.equalsIgnoreCase("[[false]]"));
    }

    /**
     * The value is read as DataProviderBuilder reads a string value ("[image:path]"
     * or what an interceptor turns into an image).
     */
    public InputStream getImage(String key)
    {
        String text = getString(key);
        if (text == null)
        {
            return null;
        }
        // Every call makes a fresh holder kept in the shared list, so repeated calls add holders
        // until cleanup.
        MemoryDataProvider holder = new MemoryDataProvider();
        images.add(holder);
        DataProviderBuilder.addStringCheckInterceptors(holder, key, text, interceptors);
        return holder.getImage(key);
    }

    public boolean hasImageKey(String key)
    {
        String text = getString(key);
        return text != null && text.startsWith("[image:");
    }

    public int getDataProviderCount(String key)
    {
        return key == null ? 0 : children(key).size();
    }

    public boolean hasDataProviderKey(String key)
    {
        return getDataProviderCount(key) > 0;
    }

    public DataProvider getDataProvider(String key, int index)
    {
        if (key == null || index < 0)
        {
            return null;
        }
        List<Element> c = children(key);
        // An index past the end gives null, and the child list is rebuilt on every call.
        return index < c.size() ? new XMLDataProvider(c.get(index), filter, interceptors, images) : null;
    }

    public String toStringPretty()
    {
        // toJSON always gives an object for this provider's own node, so the cast holds; the
        // output is indented by two spaces.
        return ((JSONObject) toJSON(node)).toString(2);
    }

    /** An element with no attributes or child elements is its text, others an object. */
    private Object toJSON(Node n)
    {
        // Example: an element with attribute x=1 and two b children holding t and u gives x mapped
        // to 1 and b mapped to an array of t and u. A name seen once keeps a plain value, and
        // names keep the order in which they first appear.
        Map<String, List<Object>> values = new LinkedHashMap<String, List<Object>>();
        NamedNodeMap attributes = n.getAttributes();
        for (int i = 0; attributes != null && i < attributes.getLength(); i++)
        {
            if (included(attributes.item(i)))
            {
                values.computeIfAbsent(attributes.item(i).getNodeName(), k -> new ArrayList<Object>())
                        .add(attributes.item(i).getNodeValue());
            }
        }
        NodeList list = n.getChildNodes();
        for (int i = 0; i < list.getLength(); i++)
        {
            Node c = list.item(i);
            if (c.getNodeType() == Node.ELEMENT_NODE && included(c))
            {
                values.computeIfAbsent(c.getNodeName(), k -> new ArrayList<Object>()).add(toJSON(c));
            }
        }
        // Only nested elements collapse to trimmed text; this provider's own node stays an object
        // even when it is empty.
        if (values.isEmpty() && n != node)
        {
            return n.getTextContent().trim();
        }
        JSONObject o = new JSONObject();
        for (Map.Entry<String, List<Object>> e : values.entrySet())
        {
            o.put(e.getKey(), e.getValue().size() == 1 ? e.getValue().get(0) : new JSONArray(e.getValue()));
        }
        return o;
    }

    public void cleanup()
    {
        for (MemoryDataProvider holder : images)
        {
            holder.cleanup();
        }
        // Clearing the list makes a second call do nothing.
        images.clear();
    }
}
