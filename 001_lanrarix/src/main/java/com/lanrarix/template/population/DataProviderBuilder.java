/*
 * Collects template data from many sources into one DataProvider held in the provider field, which
 * grows by composition. The first source becomes the provider itself; any later source that cannot
 * be written into it turns the provider into a CompoundDataProvider holding the old provider
 * followed by the new one. XML, JSON and reflective Java sources each build their own provider and
 * are appended this way. String, image, map, file and SQL data go through getDataProviderForAdd,
 * which hands back a writable provider of the needed kind. String values pass through the chain
 * kept in the interceptors array, which may include a shared Base64 image interceptor toggled by
 * setAutoDecodeBase64Images; getDataProvider returns the result, and nothing stops further adds
 * after it.
 */
package com.lanrarix.template.population;

import com.lanrarix.template.population.data.Base64ImageStringInterceptor;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A utility class for creating DataProvider implementations with methods
 * for populating the DataProvider with data. This DataProvider can then be
 * used as data for a <code>TemplateRenderer</code>.
 * <BR>
 * This tool supports building a DataProvider from a
 * <UL>
 *  <LI> A java.sql.ResultSet recordset.
 *  <LI> A java.util.Map (or two dimensional array) key value pairs.
 *  <LI> A Java object and it's fields and/or methods.
 *  <LI> An XML Document
 *  <LI> A CSV or properties file (key=value form).
 *  <LI> A JSON string
 * </UL>
 * The "dp" variable in Template Examples represents the DataProvider created
 * using this tool.
 */
public class DataProviderBuilder
{

    private static final Logger LOG = LogManager.getLogger(DataProviderBuilder.class);

    /**
     * Used as default value for auto-generated DataProviders that
     * couldn't find a value as a Java field or method. True by
     * default. The value is pick up from the system property
     * lanrarix.populator.lookup.java.forgiving.
     */
    private static final boolean FORGIVING = DMProperties.getBoolean("lanrarix.populator.lookup.java.forgiving", true);

    /**
     * One shared instance, compared by identity in setAutoDecodeBase64Images, so only this exact
     * object is recognised when it is added to or removed from a chain.
     */
    private static final StringInterceptor BASE64_INTERCEPTOR = Base64ImageStringInterceptor.getDefaultInstance();

    /**
     * Null until the first source is added or getDataProvider is called. It may later be replaced
     * by a CompoundDataProvider that wraps it when a source of another kind is added.
     */
    private DataProvider provider;
    /**
     * Ordered chain tried first to last by addStringCheckInterceptors. It is null when empty
     * rather than zero-length, and it is never changed in place: every addition or removal builds
     * a new array, so arrays already handed to providers keep their old contents.
     */
    private StringInterceptor[] interceptors;
    /**
     * Initialised from the system property before any constructor body runs, so the constructors
     * can pass this value to setAutoDecodeBase64Images and install the Base64 interceptor when the
     * property is true.
     */
    private boolean autoDecodeBase64Images = DMProperties
            .getBoolean("lanrarix.data.provider.builder.base64Image.autoInstall", false);

    /**
     * Creates a new empty DataProviderBuilder.
     */
    public DataProviderBuilder()
    {
        // interceptors is still null here, so a true setting makes the Base64 interceptor the
        // first and only member of the chain, while a false setting leaves the chain null.
        setAutoDecodeBase64Images(autoDecodeBase64Images);
    }

    /**
     * Creates a new DataProviderBuilder for populating the DataProvider
     * passed in.
     * @param provider an existing DataProvider instance.
     */
    public DataProviderBuilder(MutableDataProvider provider)
    {
        // Same installation as the no-argument constructor. Unless the given provider is a
        // CompoundDataProvider, getDataProviderForAdd returns it as-is for plain string adds, so
        // no wrapping happens until a source of another kind arrives.
        setAutoDecodeBase64Images(autoDecodeBase64Images);
        this.provider = provider;
    }
    
    /**
     * Adds the interceptor to the chain. The interceptor will be placed
     * at the end of the chain.
     * @param interceptor The interceptor to add to the chain.
     */
    public void addStringInterceptor(StringInterceptor interceptor)
    {
        // Appending is the default, so interceptors added this way run after those already
        // present.
        addStringInterceptor(interceptor, false);
    }
    
    /**
     * Adds the String interceptor to the chain.
     * @param interceptor the String interceptor to add.  False indicates
     * placing it at the end of the chain.  True indicates placing it at the
     * front of the chain.
     */
    public void addStringInterceptor(StringInterceptor interceptor, boolean atFrontOfChain)
    {
    	// Null is refused up front because the chain is walked without null checks when strings
    	// are added.
    	if (interceptor == null)
    	{
    		throw new IllegalArgumentException("the interceptor cannot be null");
    	}
    	
    	// The first interceptor creates a one-element array, so atFrontOfChain makes no difference
    	// in this case.
    	if (interceptors == null)
    	{
    		interceptors = new StringInterceptor[1];
    		interceptors[0] = interceptor;
    		return;
    	}

		// Each addition allocates a new array one element longer. For a chain [A, B], adding C at
		// the front copies A and B into slots 1 and 2 and puts C in slot 0, giving [C, A, B];
		// adding at the end gives [A, B, C].
		StringInterceptor[] newInterceptors = new StringInterceptor[interceptors.length + 1];
		if (atFrontOfChain)
		{
			System.arraycopy(interceptors, 0, newInterceptors, 1, interceptors.length);
			newInterceptors[0] = interceptor;
		}
		else
		{
			System.arraycopy(interceptors, 0, newInterceptors, 0, interceptors.length);
			newInterceptors[newInterceptors.length - 1] = interceptor;
		}
		// Swapping in a new array rather than editing the old one means providers that already
		// received the previous array are not affected by this addition.
		interceptors = newInterceptors;
    }

    /**
     * @return the interceptors that will be used when populating the DataProvider
     */
    public StringInterceptor[] getStringInterceptors()
    {
    	// Returns the live array, not a copy, and returns null when no interceptor is installed.
    	// Changing its slots changes the chain used by later adds, but an array obtained earlier
    	// goes stale as soon as an interceptor is added.
    	return interceptors;
    }
    
    /**
     * Populates this template DataProvider with structure and data from an XML
     * Document. No explicit inclusion rules are assumed, meaning that matching
     * XML elements are used to create elements in the data provider.
     * @param xmlDocument an XML Document instance
     * @return this DataProviderBuilder
     * @throws DOMException
     */
    public DataProviderBuilder addXMLDocument(final Document xmlDocument)
            throws DOMException
    {
        // Uses a null filter and embedded mode true, the same defaults as the file and string
        // overloads.
        return addXMLDocument(xmlDocument, null, true);
    }
    
    /**
     * Populates this DataProvider with structure and data from an XML Document
     * based on a specified filter.
     * @param xmlDocument an XML Document instance
     * @param filter the XMLNodeFilter to define inclusion logic. Can be null to
     *      indicate no inclusion logic messing with the data i.e. include
     *      everything.
     * @param embeddedMode true means that elements of the tree do not represent
     *      the root of a new data source, they are just stapled into the tree.
     *      false makes each parsed doc a fresh root.
     * @return this DataProviderBuilder
     * @throws DOMException if anything happens traversing the 
     * document structure.
     */
    public DataProviderBuilder addXMLDocument(final Document xmlDocument,
                                              final XMLNodeFilter filter,
                                              final boolean embeddedMode)
            throws DOMException
    {
        // The current interceptors array is passed at construction time, so interceptors added to
        // this builder afterwards are not applied to this XML provider.
        DataProvider dp = new XMLDataProvider(xmlDocument, filter, embeddedMode, interceptors);
        // add the coded provider to the current provider
        if (this.provider == null)
        {
            this.provider = dp;
        }
        else if (this.provider instanceof CompoundDataProvider)
        {
            ((CompoundDataProvider) this.provider).addDataProvider(dp);
        }
        else
        {
            CompoundDataProvider compDataProvider = new CompoundDataProvider();
            compDataProvider.addDataProvider(this.provider);
            compDataProvider.addDataProvider(dp);
            this.provider = compDataProvider;
        }
        return this;
    }

    /**
     * Populates this DataProvider with elements from a well formed XML File.
     * @param xmlFile the XML file.
     * @return this DataProviderBuilder
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     * @throws DOMException if anything happens traversing the 
     * document structure.
     */
    public DataProviderBuilder addXMLFile(File xmlFile) 
            throws IOException, SAXException, ParserConfigurationException, 
                DOMException
    {
        // Passes a null filter; the two-argument overload then supplies embedded mode true.
        return addXMLFile(xmlFile, null);
    }

    /**
     * Populates this DataProvider with elements from a well formed XML File. /
     * @param xmlFile the XML file.
     * @parma embeddedMode true means that the parsed document does not
     * represent a new counter. Elements are just mapped into the parent
     * collection. false forces the parsed data to become a fresh, countered 
     * root.
     * @return this DataProviderBuilder
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     * @throws DOMException if anything happens traversing the 
     * document structure.
     */
    public DataProviderBuilder addXMLFile(File xmlFile, boolean embeddedMode) 
            throws IOException, SAXException, ParserConfigurationException, 
                DOMException
    {
        // Null filter combined with the caller's embedded mode.
        return addXMLFile(xmlFile, null, embeddedMode);
    }

    /**
     * Populates this DataProvider with data from an XML File, controlled by
     * the filter.
     * @param xmlFile the XML file path.
     * @param filter an optional filter defining explicit inclusion/exclusion
     *        rules. Can be null.
     * @return this DataProviderBuilder
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     * @throws DOMException if anything happens traversing the 
     * document structure.
     */
    public DataProviderBuilder addXMLFile(File xmlFile, XMLNodeFilter filter) 
            throws IOException, SAXException, ParserConfigurationException, 
                DOMException
    {
        // Embedded mode defaults to true here, as in the Document and string overloads.
        return addXMLFile(xmlFile, filter, true);
    }

    /**
     * Populates this DataProvider with data from an XML File, controlled by
     * the filter.
     * @param xmlFile the XML file path.
     * @param filter an optional filter defining explicit inclusion/exclusion
     *        rules. Can be null.
     * @param embeddedMode true means that elements of the tree do not represent
     *      the root of a new data source, they are just stapled into the tree.
     *      false makes the data an independent tree.
     * @return this DataProviderBuilder
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     * @throws DOMException if anything happens traversing the 
     * document structure.
     */
    public DataProviderBuilder addXMLFile(File xmlFile, XMLNodeFilter filter,
            boolean embeddedMode) throws IOException, SAXException,
            ParserConfigurationException, DOMException
    {
        // The stream is opened before the try, so a missing file throws FileNotFoundException with
        // nothing to close. Once the stream is open, the finally closes it whether parsing
        // succeeds or throws.
        FileInputStream fis = new FileInputStream(xmlFile);
        try
        {
            return addXMLStream(fis, filter, embeddedMode);
        }
        // release resources
        finally
        {
            FileUtilities.close(fis);
        }
    }

    /**
     * Populates this DataProviderBuilder with the XML document in the string. 
     * @param xml an XML string.
     * @return this DataProviderBuilder
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    public DataProviderBuilder addXMLString(String xml) 
            throws ParserConfigurationException, SAXException, IOException
    {
        // Delegates with a null filter, which the next overload pairs with embedded mode true.
        return addXMLString(xml, null);
    }
    
    /**
     * Populates this DataProviderBuilder with the filtered XML document in the
     * string.
     * @param xml an XML string.
     * @param filter the filter for the population.
     * @return this DataProviderBuilder
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    public DataProviderBuilder addXMLString(String xml, XMLNodeFilter filter) 
            throws ParserConfigurationException, SAXException, IOException
    {
        return addXMLString(xml, filter, true);
    }

    /**
     * Populates this DataProviderBuilder with the filtered XML document in the
     * string.
     * @param xml an XML string.
     * @param filter the filter for the population.
     * @param embeddedMode true means that the parsed document does not
     * represent a new counter. Elements are just mapped into the parent
     * collection. false forces the parsed data to become a fresh, countered 
     * root.
     * @return this DataProviderBuilder
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    public DataProviderBuilder addXMLString(String xml, XMLNodeFilter filter, 
            boolean embeddedMode) throws ParserConfigurationException, 
                SAXException, IOException
    {
        // Wrapping the string in a StringReader makes the parser read characters directly, so no
        // byte decoding takes place and an encoding declared in the XML prolog does not change how
        // the text is read.
        return addXMLStream(new InputSource(new StringReader(xml)), 
                            filter, 
                            embeddedMode);
    }

    /**
     * Populates this DataProviderBuilder with the XML document from the input
     * stream.
     * @param xmlStream an input stream containing an XML document.
     * @param filter an optional filter for controlling inclusion rules. Can be 
     *        null.
     * @param embeddedMode true means that the parsed document does not
     * represent a new counter. Elements are just mapped into the parent
     * collection. false forces the parsed data to become a fresh, countered 
     * root.
     * @return this DataProviderBuilder
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    public DataProviderBuilder addXMLStream(InputStream xmlStream, 
            XMLNodeFilter filter, boolean embeddedMode) 
                throws ParserConfigurationException, SAXException, IOException
    {
        // This method does not close the stream; the caller keeps ownership of it, which is why
        // addXMLFile closes its own FileInputStream.
        return addXMLStream(new InputSource(xmlStream), filter, embeddedMode);
    }

    /**
     * Populates this DataProviderBuilder with the XML document from the input
     * stream.
     * @param xmlStream an input stream containing an XML document.
     * @param filter an optional filter for controlling inclusion rules. Can be 
     *        null.
     * @param embeddedMode true means that the parsed document does not
     * represent a new counter. Elements are just mapped into the parent
     * collection. false forces the parsed data to become a fresh, countered 
     * root.
     * @return this DataProviderBuilder
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    public DataProviderBuilder addXMLStream(InputSource xmlStream, 
            XMLNodeFilter filter, boolean embeddedMode) 
                throws ParserConfigurationException, SAXException, IOException
    {
        DocumentBuilder builder = null;
        Document doc = null;
        
        // A fresh factory and builder are created on every call, so no parser state is shared
        // between documents or between threads calling this builder's siblings.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        builder = factory.newDocumentBuilder();

        // URL read protection
        if (DMProperties.getBoolean("lanrarix.data.xml.blockExternalEntities", true)) {
            // Enabled unless lanrarix.data.xml.blockExternalEntities is set to false. The resolver
            // answers every external entity with an empty stream, so the parser never reads the
            // entity's target.
            builder.setEntityResolver(new QuietEntityResolver());
        }

        // A parse failure surfaces as SAXException or IOException and leaves the builder's
        // provider untouched, because nothing is merged until addXMLDocument runs.
        doc = builder.parse(xmlStream);
        
        // normalize the document
        doc.getDocumentElement().normalize();
        
        // By this point normalize has merged adjacent text nodes, so each element's text reaches
        // XMLDataProvider as a single node.
        return this.addXMLDocument(doc, filter, embeddedMode);
    }

    /**
     * Add data from a well formed JSON string. 
     *  Sample case 1:
     *   {"hostName":"Example Host",
     *    "name": "Example"} 
     *    The template will replace markers for each 
     *    tag i.e. [[this.name]] etc.
     *    
     *  Sample case 2
     *   {
     *    1:{"hostName":"First Host",
     *       "name":"Example One"},
     *    2:{"hostName":"Second Host",
     *       "name":"Example Two"}
     *    }
     *    Starting with an object information available under indexed 
     *    'data providers'. The template would replace markers for 
     *    each data provider.. 
     *    Use statements like markers like [[forEach companyX]]
     *    
     * @param jsonStr the JSON string.
     * @return this DataProviderBuilder
     */
    public DataProviderBuilder addJSONString(String jsonStr) throws JSONException {

        // Null and whitespace-only input are accepted and ignored, and the builder is returned
        // unchanged instead of throwing.
        if (jsonStr == null) {
        // skip 
        } else {
            // Trimming first means input like "   " counts as empty, and the trimmed text is what
            // gets parsed.
            jsonStr = jsonStr.trim();
            if ("".equals(jsonStr)) {
                // skip
            } else {
                // JsonBuilder fills a fresh JSONDataProvider using the current interceptor chain.
                // The result is then merged with the same rule as the XML and Java object sources.
                JSONDataProvider jsondp = 
                    JsonBuilder.buildFromJSONString(jsonStr, new JSONDataProvider(),interceptors);
                // add the coded provider to the current provider
                if (this.provider == null) {
                    this.provider = jsondp;
                } else if (this.provider instanceof CompoundDataProvider) {
                    ((CompoundDataProvider) this.provider).addDataProvider(jsondp);
                } else {
                    CompoundDataProvider dp2 = new CompoundDataProvider();
                    dp2.addDataProvider(this.provider);
                    dp2.addDataProvider(jsondp);
                    this.provider = dp2;
                }
            }
        }
        return this;
    }

    /**
     * Populates this DataProviderBuilder with JSON data from a file.
     * @param jsonFile a File containing JSON data to parse.
     * @return this DataProviderBuilder
     * @throws IOException
     * @throws JSONException
     */
    public DataProviderBuilder addJSONFile(File jsonFile) 
        throws IOException, JSONException {

        // The whole file is buffered in memory and decoded as UTF-8 regardless of the platform
        // default, so files in other encodings must be converted before calling.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        FileUtilities.streamOut(jsonFile, baos);
        baos.close();
        // An empty or whitespace-only file adds nothing, through the skip rule in addJSONString.
        return addJSONString(new String(baos.toByteArray(),"UTF-8"));
    }

    /**
     * Maps the java object into the DataProvider using reflection to access
     * fields and methods.
     * @param target a java object to examine through reflection.
     * @return this DataProviderBuilder
     */
    public DataProviderBuilder addJavaObject(Object target)
    {
        // forgiving unless it's not
        return addJavaObject(target, FORGIVING);
    }

    /**
     * Maps the java object into the DataProviderBuilder using reflection.
     * @param target a java object to examine through reflection
     * @param forgiving if this is true, then any access to a field that does
     *        not exist is handled gracefully, by returning null. If this is
     *        false and an access is requested to an unknown field an exception
     *        is thrown.
     * @return this DataProviderBuilder
     */
    public DataProviderBuilder addJavaObject(Object target, boolean forgiving)
    {
        // A new reflective provider is built on each call with the given forgiving flag and merged
        // with the same rule as XML and JSON sources, so adding the same object twice creates two
        // providers.
        if (this.provider == null)
        {
            this.provider = ReflectiveDataProvider.getInstance(target, forgiving);
        }
        else if (this.provider instanceof CompoundDataProvider)
        {
            ((CompoundDataProvider) this.provider).addDataProvider(ReflectiveDataProvider.getInstance(target, forgiving));
        }
        else
        {
            CompoundDataProvider cdp = new CompoundDataProvider();
            cdp.addDataProvider(this.provider);
            cdp.addDataProvider(ReflectiveDataProvider.getInstance(target, forgiving));
            this.provider = cdp;
        }
        return this;
    }

    /**
     * Maps the java object into the DataProvider using reflection and lets
     * the data be accessed through an alias key.
     * @param target a java object to examine through reflection.
     * @return this DataProviderBuilder
     */
    public DataProviderBuilder addJavaObject(Object target, String alias)
    {
        // Same class-wide FORGIVING default as the unaliased overload.
        return addJavaObject(target, alias, FORGIVING);
    }

    /**
     * Maps the java object into the DataProviderBuilder using reflection.
     * @param target a java object to examine through reflection
     * @param forgiving if this is true, then any access to a field that does
     *        not exist is handled gracefully, by returning null. If this is
     *        false and an access is requested to an unknown field an exception
     *        is thrown.
     * @return this DataProviderBuilder
     */
    public DataProviderBuilder addJavaObject(Object target, String alias,
                                             boolean forgiving)
    {
        // KeyedReflectiveDataProvider receives the alias, so this object's data sits under that
        // key, unlike the unkeyed overload. Merging follows the usual three-way rule.
        if (this.provider == null)
        {
            this.provider = new KeyedReflectiveDataProvider(alias, target, forgiving);
        }
        else if (this.provider instanceof CompoundDataProvider)
        {
            ((CompoundDataProvider) this.provider).addDataProvider(new KeyedReflectiveDataProvider(alias, target, forgiving));
        }
        else
        {
            CompoundDataProvider cdp = new CompoundDataProvider();
            cdp.addDataProvider(this.provider);
            cdp.addDataProvider(new KeyedReflectiveDataProvider(alias, target, forgiving));
            this.provider = cdp;
        }
        return this;
    }
    
    /**
     * Adds a recordset from an SQL query for access by a chosen key. The key
     * can be a simple string key. The resulting key structure is built simply
     * for use in println and forEach fields.
     * <pre>
     * eg. tags will be of the form [[key[i].table.field]]
     * </pre>
     * @param recordset an SQL query result set.
     * @param key the key to use to access the data.
     * @return this DataProviderBuilder
     * @throws SQLException
     */
    public DataProviderBuilder addSQL(ResultSet recordset, String key)
        throws SQLException
    {
        // The target comes from getDataProviderForAdd(true), which creates an SQLDataProvider when
        // the builder is empty or when the current single provider is of another kind.
        SimpleSQLDataProviderPopulator.populateDataProvider(
                this.getDataProviderForAdd(true),
                recordset, key);
        return this;
    }
    
    /**
     * Adds a recordset from an SQL query for access using a grouped data 
     * mapped according to the DataProvider groupings passed in.
     * <pre>
     * eg. tags will be of the form [[key[gX(a).otherKey[j].table.field]]
     * where 'a' is the value if the grouped column. The grouping is 
     * unnamed, hence how the indexing goes.
     * </pre>
     * @param rs an SQL query result set.
     * @param groups an ordered set of DataProviderGroupings indicating which
     * columns in the recordset form a grouping.
     * @return this DataProviderBuilder
     * @throws NoSuchColumnNameException 
     * @throws SQLException 
     * @throws DataProviderGroupingException 
     */
    public DataProviderBuilder addSQL(ResultSet rs, DataProviderGrouping[] groups)
        throws NoSuchColumnNameException, SQLException, DataProviderGroupingException
    {
        // Uses the same SQL-capable target as the keyed overload, and passes the groups array
        // through in the order given.
        GroupedSQLDataProviderPopulator.populateDataProvider(
                this.getDataProviderForAdd(true),
                rs, groups);
        return this;
    }

    /**
     * Adds a data provider for access by the chosen key.
     * <pre>
     * @param dataProvider a data provider.
     * @param key the key to use for accessing the data provider.
     * @return this DataProviderBuilder
     */
    public DataProviderBuilder add(DataProvider dataProvider, String key)
    {
        // The provider is nested under key inside a writable provider chosen by
        // getDataProviderForAdd(false), which may first wrap the current provider in a compound.
        // The key is passed as given and is not parsed as a complex key.
        getDataProviderForAdd(false).addDataProvider(key, dataProvider);
        return this;
    }

    /**
     * Adds the data in a DataProviderBuilder for access by the key specified.
     * Users can use this to add templates that drive indexed translations.
     * <pre>
     * eg. if you had key 'q' and another DataProviderBuilder for rendering
     * a table row, You'd have tags like [[q[i].rowfield]].
     * </pre>
     * @param aBuilder a DataProviderBuilder to add to this one
     * @param name the key for accessing the data in that builder.
     * @return this DataProviderBuilder
     */
    public DataProviderBuilder add(DataProviderBuilder aBuilder, String name)
    {
        // getDataProvider on the other builder creates an empty MemoryDataProvider if nothing was
        // added to it, so an empty builder still contributes an entry under name.
        add(aBuilder.getDataProvider(), name);
        return this;
    }

    /**
     * Adds the data in a Map array for access by the key specified. Users can 
     * use this to give multiple maps that can be iterated through using 
     * things like y[i]. These will be numbered starting at 0. Elements of the
     * map can be accessed with y[...].key tags.
     * <pre>
     * @exception NullPointerException if maps == null
     * @exception IllegalArgumentException if any prefixes of name using dot 
     *   notation have already been added.
     */
    public DataProviderBuilder addAll(Map[] maps, String key)
    {
        // Each map gets its own builder and is added under the same key, one after another in
        // array order, which is what numbers them from 0. A zero-length array adds nothing, and a
        // null array throws NullPointerException at maps.length.
        for (int i = 0; i < maps.length; i++)
        {
            // The nested builder is fresh, so it carries only the Base64 interceptor that the
            // property may install, not interceptors added to this builder.
            DataProviderBuilder aBuilder = new DataProviderBuilder();
            aBuilder.addAll(maps[i]);
            add(aBuilder.getDataProvider(), key);
        }
        return this;
    }

    /**
     * Adds the data in a two dimensional String array for access by
     * byte the key specified. Users can 
     * use this to give multiple key-value pairs that can be iterated through 
     * using things like y[i]. These will be numbered starting at 0. Elements of the
     * map can be accessed with y[...].key1 and y[...].key2 tags.
     * <pre>
     * @param data data[i][0] gives the key String, data[i][1] gives the value String
     * @exception NullPointerException if maps == null
     * @exception IllegalArgumentException if any prefixes of name using dot 
     *   notation have already been added.
     */
    public DataProviderBuilder addAll(String[][][] data, String key)
    {
        // Same pattern as the Map[] overload: data[i] is a grid of key-value pairs built into its
        // own provider and added under key, in order. An empty data[i] only logs a warning in
        // addAll(String[][]) and still adds an empty provider.
        for (int i = 0; i < data.length; i++)
        {
            DataProviderBuilder aBuilder = new DataProviderBuilder();
            aBuilder.addAll(data[i]);
            add(aBuilder.getDataProvider(), key);
        }
        return this;
    }
    
    /**
    * Adds the image data for the tag specified. This is stored at the 
    * nominated place and can be extracted by the renderers to include images 
    * in the rendering. Note the key can be a complex key following the rules implied.
    * <pre>
    * If the image is found to be invalid at render time, the 
      renderer may act gracefully (not crash or not disrupt the rendering process). 
      This is dependant on the renderer.
    * </pre>
    * @param tag this is the tag name. Can be a
     * complex key consisting of indexed keys (i) and dotted keys separated by
     * '.'.
    * @param file the image file.
    * @exception IllegalArgumentException if any prefixes of name using dot 
    *   notation have already been added.
    * @return this DataProviderBuilder
    */
   public DataProviderBuilder addImage(String tag, File file)
   {
       // createKeyNesting walks or creates the nested providers named by tag. It returns the last
       // provider plus the final element name, which is where the image is stored.
       try 
       {
           ProviderNesting complexKey = 
                   createKeyNesting(tag,getDataProviderForAdd(false));
           complexKey.provider.setImage(complexKey.key, file);
           return this;
       } 
       catch (DataProviderKeyException e) 
       {
           // Key problems such as an out-of-sequence index are reported as
           // IllegalArgumentException carrying the original message; the original exception is not
           // chained as the cause.
           throw new IllegalArgumentException(e.getMessage());
       }
   }


    /**
     * Adds the image data for the tag specified. This is stored at the 
     * nominated place and can be extracted by the renderers to include images 
     * in the rendering. Note the key can be a complex key following the rules implied.
     * <pre>
     * If the image is found to be invalid at render time, the 
       renderer may act gracefully (not crash or not disrupt the rendering process). 
       This is dependant on the renderer.
     * This does not close the stream.
     * </pre>
     * @param tag this is the tag name. Can be a
      * complex key consisting of indexed keys (i) and dotted keys separated by
      * '.'.
     * @param ins an inputstream of the image data.
     * @exception IllegalArgumentException if any prefixes of name using dot 
     *   notation have already been added.
     * @return this DataProviderBuilder
     */
    public DataProviderBuilder addImage(String tag, InputStream ins)
    {
        try 
        {
            // Same nesting as the File overload, so the same index-sequence rules apply to tag.
            ProviderNesting complexKey = 
                    createKeyNesting(tag,getDataProviderForAdd(false));
            complexKey.provider.setImage(complexKey.key, ins);
            return this;
        } 
        catch (DataProviderKeyException e) 
        {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Adds a boolean or string pair for access by the chosen key. If the value
     * is "[[true]]" or "[[false]]" (case insensitive) then this is added as a
     * boolean value with that truth.
     * <pre>
     * If the key contains dot (.) notation then it is split into tables and
     * fields. Tables are only name and are not numbered.
     * This <b>may</b> use the
     * StringInterceptor to return replacement strings.
     * </pre>
     * @param key a complex key consisting of indexed keys 
     *        (i) and dotted keys separated by '.'. 'i' can be any legal
     *        variable name.
     * @param value the value to add, the value is used as an argument to the 
     * registered interceptors if any are registered. Otherwise the 
     * string is added as it is.
     * @return this DataProviderBuilder
     * @exception IllegalArgumentException if any prefixes of name using dot 
     *   notation have already been added.
     */
    public DataProviderBuilder add(String key, String value)
    {
        try 
        {
            // A null key makes createKeyNesting throw NullPointerException rather than
            // IllegalArgumentException.
            ProviderNesting complexKey = 
                createKeyNesting(key,getDataProviderForAdd(false));
            // Boolean markers, image paths and interceptors are all handled by
            // addStringCheckInterceptors, using the chain held at the moment of the call.
            addStringCheckInterceptors(complexKey.provider, 
                                       complexKey.key, 
                                       value, 
                                       interceptors);
            return this;
        } 
        catch (DataProviderKeyException e) 
        {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Given a complex key (with optional indices and dots for nesting),
     * it creates the MutableDataProvider tree to contain the items,
     * and returns the last elements in the complex key.
     * @param key a complex key to split
     * @return a structure containing details for adding the item at the given
     * key in the provider returned.
     */
    private static ProviderNesting createKeyNesting(
            final String key, 
            MutableDataProvider rootProvider)
    throws DataProviderKeyException
    {
        if (key == null)
        {
            throw new NullPointerException("key cannot be null");
        }
        
        // The parser turns the key into a linked chain of calls, each with an element name, an
        // index and an optional child. Only the last call names the stored value.
        DataProviderCall currentCall = DataProviderKeyParser.parse(key);
        // provider is where we are adding stuff
        MutableDataProvider prov = rootProvider;
        String elementNameKey = null;
        // Every call that has a child is a container step, descending into element[index] and
        // creating it if it is missing. The leaf call only records its element name.
        while (currentCall != null)
        {
            // process the call to the element
            if (currentCall.getChild() != null)
            {
                if (null == prov.getDataProvider(currentCall.getElement(), currentCall.getIndex()))
                {
                    // A missing child may only be created at the next free position. For example,
                    // if element rows holds 2 providers, index 2 appends a third, while index 3 is
                    // rejected because it would leave a gap at 2.
                    if (currentCall.getIndex() == prov.getDataProviderCount(currentCall.getElement()))
                    {
                        // it looks like we're adding a list
                        MemoryDataProvider mdp = new MemoryDataProvider();
                        // The new provider is expected to land at the index just checked, so the
                        // lookup below finds it.
                        prov.addDataProvider(currentCall.getElement(), mdp);
                    }
                    else
                    {
                        // The message reports both the expected next index and the index found,
                        // e.g. expected 2 but index was 3.
                        StringBuffer sb = new StringBuffer();
                        sb.append("Key: [").append(key).append("] is invalid. ");
                        sb.append("Expected index of ").append(prov.getDataProviderCount(currentCall.getElement())).append(" for element " + currentCall.getElement());
                        sb.append(" but index was ").append(currentCall.getIndex()).append(".");
                        throw new DataProviderKeyException(sb.toString());
                    }
                }
                // The child, whether new or existing, must be a MemoryDataProvider for this cast
                // to succeed. A child of another type, such as one added through add(DataProvider,
                // String), raises ClassCastException here.
                prov = (MemoryDataProvider)prov.getDataProvider(currentCall.getElement(), currentCall.getIndex());
            }
            // Overwritten on each pass, so after the loop it holds the last element name, which is
            // the key the caller stores its value under.
            elementNameKey = currentCall.getElement();
            
            currentCall = currentCall.getChild();
        }
        
        // For a key with no child, the root provider itself is returned together with the element
        // name.
        return new ProviderNesting(prov, elementNameKey);
    }

    /**
     * A utility structure for recording details about nesting of objects
     * in DataProviders based on complex keys.
     */
    private static class ProviderNesting
    {
        /**
         * Provider that receives the value.
         */
        private final MutableDataProvider provider;
        /**
         * Element name under which the value is stored in that provider.
         */
        private final String key;
        
        public ProviderNesting(MutableDataProvider provider, String key)
        {
            this.provider = provider;
            this.key = key;
        }
    }

    /**
     * Adds to the given data provider at the given key the value for the 
     * key making certain to handle interceptors appropriately.
     * @param dp where to add stuff.
     * @param key the key to use to add the string.
     * @param value the value to add.
     * @param aInterceptors the interceptors to check.  May be null.
     */
    static void addStringCheckInterceptors(MutableDataProvider dp, 
                                           String key, 
                                           String value,
                                           StringInterceptor[] aInterceptors)
    {
        // check for the boolean tags [[true]] and [[false]]
        String valueTrimmed = value == null ? null : value.trim();
        // Boolean markers are matched after trimming and ignoring case, so " [[TRUE]] " becomes
        // true. Interceptors are not consulted for these markers.
        if ("[[true]]".equalsIgnoreCase(valueTrimmed)
            || "[[false]]".equalsIgnoreCase(valueTrimmed))
        {
            boolean result = "[[true]]".equalsIgnoreCase(valueTrimmed);
            // Both a boolean and the trimmed marker text are stored under the same key, so boolean
            // lookups and string lookups both find a value.
            dp.setBoolean(key, result);
            
            // add the string that we found to the provider.
            dp.setString(key, valueTrimmed);
        }
        else if (valueTrimmed != null && valueTrimmed.startsWith("[image:"))
        {
            // The path is whatever follows the prefix, with one trailing bracket dropped if
            // present: "[image:pics/a.png]" gives pics/a.png. The File is not checked for
            // existence here.
            StringBuffer sb = new StringBuffer(valueTrimmed.substring("[image:".length()));
            if (sb.charAt(sb.length() - 1) == ']')
            {
                sb.deleteCharAt(sb.length() - 1);
            }
            dp.setImage(key, new File(sb.toString()));
        }
        else
        {
            // Interceptors receive the trimmed value, but if none of them claims it, the original
            // untrimmed value is stored, so surrounding whitespace survives.
            boolean addString = true;
            
            // check the interceptors.
            if (aInterceptors != null)
            {
                // The first interceptor whose process returns true wins, and the rest are skipped.
                // Order therefore matters, which is why addStringInterceptor can place an
                // interceptor at the front.
                for (int i = 0; i < aInterceptors.length; i++)
                {
                    try 
                    {
                        if (aInterceptors[i].process(key, valueTrimmed, dp))
                        {
                            addString = false;
                            break;
                        }
                    } 
                    catch (StringInterceptorException e) 
                    {
                        // A failing interceptor aborts the whole add: the error is logged and
                        // rethrown unchecked, and no string is stored for the key.
                        LOG.error(e);
                        throw new RuntimeException(e);
                    }
                }
            }
            
            // add it.
            if (addString)
            {
               // A null value also reaches this point and is stored as null, after the
               // interceptors have seen null.
               dp.setString(key, value);
            }
        }
    }

    /**
     * Adds a key value pair for access by the chosen key. If the value
     * is "[[true]]" or "[[false]]" (case insensitive) then this is added as a
     * boolean value with that truth.
     * <pre>
     * If the key contains dot (.) notation then it is split into tables and
     * fields. Tables are only name and are not numbered.
     * This <b>may</b> use the
     * StringInterceptor to return replacement strings.
     * </pre>
     * @param keyValue a String[] with the key value in first position
     *       and the value to add the next position.
     *       the value is used as an argument to the 
     *       registered interceptors if any are registered. Otherwise the 
     *       string is added as it is.
     * @return this DataProviderBuilder
     * @exception IllegalArgumentException 
     *  if the keyValue is null
     *  if the length of keyValue != 2;
     * @exception IllegalArgumentException if any prefixes of name using dot 
     *   notation have already been added.
     */
    public DataProviderBuilder add(String[] keyValue)
    {
        // A null pair is rejected with IllegalArgumentException rather than failing later on an
        // array access.
        if (keyValue == null)
        {
            throw new IllegalArgumentException("Key Value Pair is not allowed to be null");
        }
        
        // Exactly two elements are required; extra columns are rejected rather than ignored.
        if (keyValue.length != 2)
        {
            throw new IllegalArgumentException("Key Value Pair must be of length 2.  Length found: " + keyValue.length);
        }
        
        return add(keyValue[0], keyValue[1]);
    }
    
    /**
     * Adds a key value pairs for access by the chosen key. If the value
     * is "[[true]]" or "[[false]]" (case insensitive) then this is added as a
     * boolean value with that truth.
     * <pre>
     * If the key contains dot (.) notation then it is split into tables and
     * fields. Tables are only name and are not numbered.
     * This <b>may</b> use the
     * StringInterceptor to return replacement strings.
     * </pre>
     * @param keyValue a String[][] with an array of String[] 
     *      key value pairs to add.
     * @return this DataProviderBuilder
     * @exception IllegalArgumentException if any key value pairs or constituent parts
     *       are invalid
     * @exception IllegalArgumentException if any prefixes of name using dot 
     *   notation have already been added.
     */
    public DataProviderBuilder addAll(String[][] keyValue)
    {
        // A null or empty grid is only logged and is not treated as an error. Rows are added in
        // order, so a later row with the same key is written after an earlier one.
        if (keyValue != null && keyValue.length > 0)
        {
            for (int i = 0; i < keyValue.length; i++)
            {
                // add each of them individually
                add(keyValue[i]);
            }
        }
        else
        {
            LOG.warn("Passed in a null or empty grid of key value pairs.");
        }
        return this;
    }

    /**
     * Adds a Map of key value pairs into the provider to be used as ordinary
     * key value pairs.
     * @param map a map mapping simple string keys to string values.
     * @returns this DataProviderBuilder
     * @throws NullPointerException if the map is null
     */
    public DataProviderBuilder addAll(Map map)
    {
        if (map == null)
        {
            throw new NullPointerException("Map cannot be null");
        }
        
        // Keys and values are cast to String, so a map holding other types fails with
        // ClassCastException partway through, leaving the entries already added in place.
        for (Map.Entry anEntry : (Set<Map.Entry>) map.entrySet())
        {
            // add the values to this base providers data
            this.add((String) anEntry.getKey(), (String) anEntry.getValue());
        }
        return this;
    }

    /**
     * Processes a properties file where the keys are converted to tag names 
     * and the values added to the appropriate maps. These keys could also be
     * complex tags. Lines entirely consisting of whitespace are ignored.
     * @param kvp a CSV file of key value pairs. The key belongs in the first 
     *      comma separated field and the value is in the second. One exception
     *      is that a value can follow a comma straight after the key. The
     *      value can then have a space at the start. This is legal for 
     *      parsing, but may cause some people confusion when inspecting the
     *      structure using the XML tool. Strings are taken to include all
     *      whitespace except inferior or desperior of a key i.e. whitespace
     *      before the comma or after the first eol.
     * @return this DataProviderBuilder
     * @throws IOException
     * @throws java.io.FileNotFoundException
     */
    public DataProviderBuilder addFile(File kvp) 
            throws IOException
    {
        // Comma delimiter with the platform default charset, because the charset argument passed
        // on is null.
        return addFile(kvp,',');
    }

    /**
     * Processes a properties file where the keys are converted to tag names 
     * and the values added to the appropriate maps. These keys could also be
     * complex tags. Lines entirely consisting of whitespace are ignored.
     * @param kvp a CSV file of key value pairs. The key belongs in the first 
     *      comma separated field and the value is in the second. One exception
     *      is that a value can follow a comma straight after the key. The
     *      value can then have a space at the start. This is legal for 
     *      parsing, but may cause some people confusion when inspecting the
     *      structure using the XML tool. Strings are taken to include all
     *      whitespace except inferior or desperior of a key i.e. whitespace
     *      before the comma or after the first eol.
     * @param delimeter the character to use to delimit a line into key
     *      value pairs.
     * @return this DataProviderBuilder
     * @throws IOException
     * @throws java.io.FileNotFoundException
     */
    public DataProviderBuilder addFile(File kvp, char delimeter) 
            throws IOException
    {
        // A null charset name selects the platform default encoding in the three-argument
        // overload.
        return addFile(kvp,delimeter,null);
    }

    /**
     * Processes a properties file where the keys are converted to tag names 
     * and the values added to the appropriate maps. These keys could also be
     * complex tags. Lines entirely consisting of whitespace are ignored.
     * @param kvp a CSV file of key value pairs. The key belongs in the first 
     *      comma separated field and the value is in the second. One exception
     *      is that a value can follow a comma straight after the key. The
     *      value can then have a space at the start. This is legal for 
     *      parsing, but may cause some people confusion when inspecting the
     *      structure using the XML tool. Strings are taken to include all
     *      whitespace except inferior or desperior of a key i.e. whitespace
     *      before the comma or after the first eol.
     * @param delimeter the character to use to delimit a line into key
     *      value pairs.
     * @param charSetName the name of the character set to use to read
     *      using.
     * @return this DataProviderBuilder
     * @throws IOException
     * @throws java.io.FileNotFoundException
     */
    public DataProviderBuilder addFile(File kvp, 
                                       char delimeter, 
                                       String charSetName) 
            throws IOException
    {
        // A null file is rejected before any reader is opened.
        if (kvp == null)
            throw new NullPointerException("key pair file cannot be null");
        
        BufferedReader br = null;
        try
        {
            // A null charset name means InputStreamReader uses the platform default encoding.
            if (charSetName == null)
            {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(kvp)));
            }
            else
            {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(kvp),charSetName));
            }
            String line = null;
            
            // read through the input file line by line
            while ((line = br.readLine()) != null)
            {
                // ignore empty lines and comments
                if ((line.trim().length() > 0) && (line.startsWith("#") == false))
                {
                    // Lines are skipped when they are blank or when their very first character is
                    // #; a # line with leading spaces is treated as data.
                    Object tag = null;
                    Object val = null;
                    // the line could be devoid of commas
                    int commaIndex = line.indexOf(delimeter);
                    // There are four line shapes. ",name" gives tag name with a null value.
                    // "key,value" splits at the first delimiter only, so "a,b,c" gives value
                    // "b,c". "key," gives a null value, and a line without the delimiter is all
                    // tag.
                    if (commaIndex == 0)
                    {
                        // A line that is just the delimiter has nothing to use and is skipped.
                        if (line.length() > 1)
                        {
                            tag = line.substring(1);
                        }
                        else
                        {
                            // possible bad line
                            continue;
                        }
                    }
                    else if (commaIndex != -1)
                    {
                        // rip out the first element before the first comma
                        tag = line.substring(0, commaIndex);
                        if (commaIndex < line.length()-1)
                        {
                            // The value keeps its leading and trailing spaces; only the tag is
                            // trimmed below.
                            val = line.substring(commaIndex+1);
                        }
                    }
                    else 
                    {
                        tag = line;
                    }
                    // trim the tag to align with mail merge
                    if (tag != null)
                    {
                        // The tag is trimmed so that "name ,x" and "name,x" address the same key.
                        tag = ((String) tag).trim();
                    }
                    // if the value has a literal new line
                    if ((val != null) && (((String) val).indexOf("\\n") != -1))
                    {
                        // use a StringBuffer so we can do an indexed replace
                        StringBuffer buff = new StringBuffer((String) val);
                        
                        // find the first index of the literal new line
                        int newLineIndex = buff.indexOf("\\n");
                        
                        // find any further lines and/or replace existing \n
                        while (newLineIndex != -1)
                        {
                            // replace the literal '\' character with a new line feed
                            buff.replace(newLineIndex, newLineIndex+2, "\n");
                            
                            // find the next literal new line
                            newLineIndex = buff.indexOf("\\n");
                        }
                        // put the StringBuffer back into the 'val' object where it came from
                        val = buff.toString();
                    }
                    // Each backslash followed by n in the value has already been turned into a
                    // real line feed, so a file value a, backslash, n, b becomes a, a line break,
                    // b. A null value goes through add and the interceptors as null.
                    this.add((String) tag, (String) val);
                }
            }
        }
        finally
        {
            // The reader, and with it the file, is closed even when an add throws midway; lines
            // added before the failure stay in the provider.
            FileUtilities.close(br);
        }
        return this;
    }

    /**
     * Return the DataProvider associated with this builder that we 
     * are trying to construct. This
     * method marks the end of our building process, so it's a good
     * idea not to add to the compiled data provider after this.
     * @return the DataProvider.
     */
    public DataProvider getDataProvider()
    {
        // This method never returns null: an empty builder gets an empty MemoryDataProvider, which
        // also becomes the target of later adds.
        if(this.provider == null)
        {
            getDataProviderForAdd(false);
        }
        return this.provider;
    }

    /**
     * Uses the copy of the provider and returns a subclass of MutableDataProvider
     * that is ready to add to. The expected type is given in the parameter.
     *
     * @param isSqldp
     * @return
     */
    private MutableDataProvider getDataProviderForAdd(boolean isSqldp)
    {
        // Returns a writable provider of the requested kind and changes provider as needed. An
        // empty builder gets a new one; a compound gets its last member reused or a new member
        // appended; a matching single provider is reused; anything else is wrapped into a compound
        // with a new member after it.
        if (this.provider == null)
        {
            MutableDataProvider retval = null;
            if (isSqldp == true)
            {
                retval = new SQLDataProvider();
            }
            else
            {
                retval = new MemoryDataProvider();
            }
            this.provider = retval;
            return retval;
        }
        else
        if (this.provider instanceof CompoundDataProvider)
        {
            // Only the last member of a compound is a candidate for reuse, so values always go
            // after the most recently added source rather than into an earlier member.
            DataProvider dp = ((CompoundDataProvider) this.provider).getLastDataProvider();
            if (isSqldp == true)
            {
                if (isSQLDP(provider) == false)
                {
                    dp = new SQLDataProvider();
                    ((CompoundDataProvider) this.provider).addDataProvider(dp);
                }
            }
            else
            {
                // For plain adds the last member is reused if it is a MutableDataProvider;
                // otherwise a MemoryDataProvider is appended and becomes the new last member.
                if (dp instanceof MutableDataProvider == false)
                {
                    dp = new MemoryDataProvider();
                    ((CompoundDataProvider) this.provider).addDataProvider(dp);
                }
            }
            return (MutableDataProvider) dp;
        }
        else
        if ((isSQLDP(provider) == true) && (isSqldp == true))
        {
            // An existing single SQLDataProvider takes further SQL recordsets directly.
            return (MutableDataProvider) provider;
        }
        else
        if ((isSqldp == false) && (this.provider instanceof MutableDataProvider == true))
        {
            // A single writable provider takes plain values directly, and no compound is created.
            return (MutableDataProvider) this.provider;
        }
        else
        {
            // The current provider cannot take this kind of data, so it becomes the compound's
            // first member, and a fresh provider of the requested kind is appended and returned.
            CompoundDataProvider compDataProvider = new CompoundDataProvider();
            compDataProvider.addDataProvider(this.provider);
            this.provider = compDataProvider;
            MutableDataProvider retval = null;
            if (isSqldp == true)
            {
                retval = new SQLDataProvider();
            }
            else
            {
                retval = new MemoryDataProvider();
            }
            compDataProvider.addDataProvider(retval);
            return retval;
        }
    }
    
    
    /**
     * This is a flag indicating whether this builder should automatically use the
     * <code>Base64ImageStringInterceptor</code> when rendering an image.  The default
     * value is <code>false</code> as determined by the system property
     * <code>lanrarix.data.provider.builder.base64Image.autoInstall</code>.  If this property is <code>true</code>
     * then the <code>Base64ImageStringInterceptor</code> is injected into the chain of
     * string interceptors.  If this property is <code>false</code> then the
     * <code>Base64ImageStringInterceptor</code> is removed from the chain of string interceptors.
     * 
     * @param autoDecodeBase64Images <code>true</code> means that the 
     * <code>Base64ImageStringInterceptor</code> should be used to
     * render images.  <code>false</code> means otherwise.  Default value is
     * <code>false</code>
     */
    public void setAutoDecodeBase64Images(boolean autoDecodeBase64Images)
    {
    	// The flag is stored even when the chain already matches, so it always reflects the last
    	// call.
    	this.autoDecodeBase64Images = autoDecodeBase64Images;
    	if (autoDecodeBase64Images == true)
    	{
    		// is the Base64ImageStringInterceptor there?
    		boolean found = false;
    		if (interceptors != null)
    		{
	    		for (int i = 0; i < interceptors.length; i++)
	    		{
	    			// Comparison is by identity, so another Base64ImageStringInterceptor instance
	    			// does not count, and calling with true twice adds the shared instance only
	    			// once.
	    			if (interceptors[i] == BASE64_INTERCEPTOR)
	    			{
	    				found = true;
	    				break;
	    			}
	    		}
    		}
    		if (found == false)
    		{
    			// Appended at the end, so interceptors already in the chain see strings first.
    			this.addStringInterceptor(BASE64_INTERCEPTOR);
    		}
    	}
    	else
    	{
    		// need to remove the Base64ImageStringInterceptor from the chain.
    		// create the new chain.
    		List list = new ArrayList();
    		if (interceptors != null)
    		{
	    		for (int i = 0; i < interceptors.length; i++)
	    		{
	    			// Every occurrence of the shared instance is dropped, and the other
	    			// interceptors keep their order.
	    			if (interceptors[i] != BASE64_INTERCEPTOR)
	    			{
	    				list.add(interceptors[i]);
	    			}
	    		}
    		}
    		// An empty result resets the chain to null, the same state as a new builder with
    		// nothing installed.
    		if (list.size() == 0)
    		{
    			interceptors = null;
    		}
    		else
    		{
    			int origSize = interceptors == null ? 0 : interceptors.length;
    			// The array is rebuilt only when something was removed, so a chain without the
    			// Base64 interceptor keeps its existing array.
    			if (list.size() != origSize)
    			{
    				interceptors = new StringInterceptor[list.size()];
    				list.toArray(interceptors);
    			}
    		}
    	}
    }
    
    /**
     * @return a flag indicating if this is a SQLDataProvider;
     */
    private static boolean isSQLDP(DataProvider dp)
    {
        return (dp instanceof SQLDataProvider);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
    	StringBuffer sb = new StringBuffer();
        // Output starts with Object's class-and-hash identity, followed by either <empty> or the
        // provider's own text.
        sb.append(super.toString()).append("\n");
        
        if (this.provider == null)
        {
        	sb.append("<empty>");
        }
        else
        {
        	sb.append(this.provider.toString());
        }
        
        return sb.toString();
    }

    /**
     * Replaces the parser's normal entity lookup; addXMLStream installs it when external entities
     * are blocked.
     */
    private static class QuietEntityResolver implements EntityResolver {

        @Override
        public InputSource resolveEntity(String publicId, String systemId) {

            // this is an XML external entity resolver - just return empty stream
            LOG.warn("XML external entity resolution ignored:["+publicId+"],["+systemId+"]");

            // The empty stream makes each external entity expand to nothing, so parsing continues
            // without reading the referenced resource. The warning above records the public and
            // system ids.
            ByteArrayInputStream res = new ByteArrayInputStream("".getBytes());

            return new InputSource(res);
        }

    }
}
