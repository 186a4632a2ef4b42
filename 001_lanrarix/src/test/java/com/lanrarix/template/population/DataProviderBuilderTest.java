/*
 * Feeds each kind of source into DataProviderBuilder (JSON and XML strings, Java objects, keyed
 * values, maps, nested string arrays, key-value files, images and JDBC result sets) and reads the
 * values back through the DataProvider lookups: getString, getBoolean, getImage,
 * getDataProviderCount and indexed getDataProvider. Malformed input is expected to surface the
 * underlying parser's exception, and a dotted key may only append the next list index.
 */
package com.lanrarix.template.population;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.util.DMProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

class DataProviderBuilderTest {

    @BeforeAll
    static void properties() {
        DMProperties.initialise();
    }

    /**
     * A bean with one public field and one private field behind a getter, so both ways of reading
     * a property are exercised.
     */
    public static class Line {
        public final String sku;
        private final int qty;

        Line(String sku, int qty) {
            this.sku = sku;
            this.qty = qty;
        }

        public int getQty() {
            return qty;
        }
    }

    /**
     * getLines builds a new list on each call; the two lines give the list lookups an index 0 and
     * an index 1.
     */
    public static class Order {
        public List<Line> getLines() {
            return Arrays.asList(new Line("a1", 2), new Line("b2", 5));
        }
    }

    @Test
    void buildsEachKindOfData(@TempDir File dir) throws Exception {
        DataProvider json = new DataProviderBuilder().addJSONString(
                "{\"items\":[{\"price\":\"1.50\"},{\"price\":2.75,\"tags\":[\"a\",\"b\"]}],\"paid\":true,\"ok\":\"[[TRUE]]\"}")
                .getDataProvider();
        // The second item's price is a JSON number, and it must still read back as the string
        // "2.75".
        assertEquals("2.75", json.getDataProvider("items", 1).getString("price"));
        // Array elements that are plain values are reached as indexed providers and read with an
        // empty key, so index 1 of ["a","b"] gives "b".
        assertEquals("b", json.getDataProvider("items", 1).getDataProvider("tags", 1).getString(""));
        // A real JSON true and the string "[[TRUE]]" must both read as true.
        assertTrue(json.getBoolean("paid") && json.getBoolean("ok"));

        DataProvider xml = new DataProviderBuilder().addXMLString(
                "<data><name>Ann</name><item id='7'><price>3</price></item><item><price>4</price></item></data>")
                .getDataProvider();
        assertEquals("Ann", xml.getString("name"));
        // Repeated XML elements are counted and indexed like a list; an attribute such as id is
        // read by the same getString as a child element.
        assertEquals(2, xml.getDataProviderCount("item"));
        assertEquals("7", xml.getDataProvider("item", 0).getString("id"));
        assertEquals("4", xml.getDataProvider("item", 1).getString("price"));

        // Without a name, the object's properties sit at the root, so "lines" is found directly;
        // the private qty is read through getQty.
        DataProvider java = new DataProviderBuilder().addJavaObject(new Order()).getDataProvider();
        assertEquals(2, java.getDataProviderCount("lines"));
        assertEquals("5", java.getDataProvider("lines", 1).getString("qty"));
        // With the name "order", the object is one level down, at "order" index 0; sku is a public
        // field with no getter.
        assertEquals("b2", new DataProviderBuilder().addJavaObject(new Order(), "order").getDataProvider()
                .getDataProvider("order", 0).getDataProvider("lines", 1).getString("sku"));

        File kv = new File(dir, "data.txt");
        // The file holds a comment line and a blank line between the two key-value lines; "x\\ny"
        // in the source writes a backslash and an n, which the provider must turn into a real
        // newline.
        Files.write(kv.toPath(), "a,1\n# comment\n\nb,x\\ny\n".getBytes(StandardCharsets.UTF_8));
        File png = new File(dir, "logo.png");
        // Only the four PNG signature bytes are written; the test checks that getImage returns
        // these exact bytes.
        Files.write(png.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
        // A dotted key builds nested providers; the three-level array gives a list "rows" of two
        // entries, each with key "n".
        DataProvider mixed = new DataProviderBuilder().add("order.customer.name", "Ann")
                .addAll(Collections.singletonMap("city", "Rome"))
                .addAll(new String[][][] { { { "n", "1" } }, { { "n", "2" } } }, "rows").addFile(kv)
                .addImage("logo", png).getDataProvider();
        assertEquals("Ann", mixed.getDataProvider("order", 0).getDataProvider("customer", 0).getString("name"));
        assertEquals("Rome", mixed.getString("city"));
        assertEquals("2", mixed.getDataProvider("rows", 1).getString("n"));
        assertEquals("x\ny", mixed.getString("b"));
        assertArrayEquals(Files.readAllBytes(png.toPath()), mixed.getImage("logo").readAllBytes());
        ((Cleanable) mixed).cleanup();

        // An in-memory H2 database, opened and closed by try-with-resources, gives a real
        // ResultSet.
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:dpb")) {
            Statement s = c.createStatement();
            s.execute("create table staff(dept varchar(9), name varchar(9))");
            s.execute("insert into staff values ('ops','Bo'),('dev','Al'),('ops','Cy')");
            // Rows are grouped by DEPT into "depts" and then by NAME into "people". ops comes
            // first because its first row is first, and its people are Bo and then Cy, so index 1
            // is Cy. The column names are given in upper case but read back in lower case.
            DataProvider grouped = new DataProviderBuilder().addSQL(s.executeQuery("select * from staff"),
                    new DataProviderGrouping[] { new DataProviderGrouping("depts", new String[] { "DEPT" }),
                            new DataProviderGrouping("people", new String[] { "NAME" }) }).getDataProvider();
            assertEquals(2, grouped.getDataProviderCount("depts"));
            DataProvider ops = grouped.getDataProvider("depts", 0);
            assertEquals("ops", ops.getString("dept"));
            assertEquals("Cy", ops.getDataProvider("people", 1).getString("name"));
            // Without groupings each row becomes one entry of "staff" in result order, so index 1
            // is the second inserted row, Al.
            DataProvider rows = new DataProviderBuilder().addSQL(s.executeQuery("select * from staff"), "staff")
                    .getDataProvider();
            assertEquals("Al", rows.getDataProvider("staff", 1).getString("name"));
        }
    }

    @Test
    void malformedDataFailsWithTheParsersMessage() {
        // The JSON is cut off inside an array, and the JSONException itself must reach the caller
        // with a non-empty message.
        JSONException json = assertThrows(JSONException.class,
                () -> new DataProviderBuilder().addJSONString("{\"a\":[1,}"));
        assertFalse(json.getMessage().isEmpty());
        // The unclosed element "a" must raise a SAXException whose message mentions it.
        SAXException xml = assertThrows(SAXException.class,
                () -> new DataProviderBuilder().addXMLString("<data><a></data>"));
        assertTrue(xml.getMessage().contains("a"));
    }

    @Test
    void aKeyMayOnlyAddTheNextListItem() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new DataProviderBuilder().add("a[2].b", "x"));
        // The list "a" is still empty, so the only index a key may use is 0; index 2 is refused,
        // and the message names both.
        assertEquals("Key: [a[2].b] is invalid. Expected index of 0 for element a but index was 2.", e.getMessage());
    }
}
