/*
 * Saves a tree of DCField objects as indented XML and rebuilds it from a file or a string. Saving
 * writes an optional header, then recurses through write with two more spaces of indent per level
 * and escapes &, < and >. Loading parses with DOM and checks that the root tag equals this root's
 * name. It then replaces the subfields, where an element with child elements becomes a composite
 * and any other element becomes a string field holding its text. An empty composite is saved as
 * only a newline and indent, so it is read back as a string field holding that whitespace.
 */
package mellevex.dotcom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The root of a serialized configuration, saved as XML: a composite is an element holding
 * elements, a string field an element holding its text.
 */
public class DCRoot extends DCCompositeField {

  public DCRoot(String name) {
    super(name);
  }

  /** Writes the header comment, then the tree. */
  public void save(File file, String headerComment) throws IOException {
    // Try-with-resources closes the file even when writing fails. The header is written unescaped,
    // as given, before the root element.
    try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
      if (headerComment != null) w.write(headerComment);
      save(w);
    }
  }

  /**
   * Flushes but does not close, so the caller keeps ownership of the writer.
   */
  public void save(Writer w) throws IOException {
    write(w, this, "");
    w.flush();
  }

  /**
   * Example: root Config holding composite Device with Id "a<b" gives "<Config>\n  <Device>\n
   * <Id>a&lt;b</Id>\n  </Device>\n</Config>\n". Each closing tag of a composite gets its own
   * indent.
   */
  static void write(Writer w, DCField field, String indent) throws IOException {
    w.write(indent + "<" + field.getName() + ">");
    if (field instanceof DCCompositeField) {
      w.write("\n");
      for (DCField sub : ((DCCompositeField) field).m_subFields) {
        write(w, sub, indent + "  ");
      }
      w.write(indent);
    } else {
      // Any field that is not a composite must be a DCStringField, or the cast throws
      // ClassCastException. A null value is written as nothing, so it loads back as an empty
      // string, not null.
      String value = ((DCStringField) field).m_value;
      // The & is replaced first, so the ampersands of the entities added afterwards are not
      // escaped a second time.
      w.write(value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
    }
    w.write("</" + field.getName() + ">\n");
  }

  public void load(File file) throws IOException, DCException {
    read(new InputSource(file.toURI().toString()));
  }

  public void parseFrom(String text) throws DCException {
    try {
      read(new InputSource(new StringReader(text)));
    } catch (IOException e) {
      throw new DCException(e.toString());
    }
  }

  void read(InputSource source) throws IOException, DCException {
    Element root;
    try {
      DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      builder.setErrorHandler(new DefaultHandler()); // errors are thrown, not printed
      root = builder.parse(source).getDocumentElement();
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new DCException("Malformed configuration: " + e.getMessage());
    }
    // The root tag is checked before clearing, so a wrong file leaves the previously loaded
    // subfields in place.
    if (!m_name.equals(root.getTagName())) {
      throw new DCException("Configuration root is " + root.getTagName() + ", not " + m_name);
    }
    // Clearing makes a load replace the tree instead of appending to it.
    m_subFields.clear();
    fill(this, root);
  }

  static void fill(DCCompositeField composite, Element element) {
    // Only element children become fields; text and whitespace between elements are skipped.
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) composite.addSubField(toField((Element) n));
    }
  }

  /** An element with child elements is a composite; any other holds text. */
  static DCField toField(Element element) {
    // The first child element found makes this element a composite, and any text beside its child
    // elements is then dropped.
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        DCCompositeField composite = new DCCompositeField(element.getTagName());
        fill(composite, element);
        return composite;
      }
    }
    return new DCStringField(element.getTagName(), element.getTextContent());
  }
}
