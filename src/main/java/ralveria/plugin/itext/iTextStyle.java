/*
 * Turns style attributes from a StyleAttributeProvider into configured iText PDF elements:
 * font-styled chunks, paragraphs, lists, list items, tables, cells and images. Each create method
 * reads named attributes from the shared provider and applies them to a new iText object, using a
 * default where an attribute is absent. createCell builds on createChunk and createParagraph, and
 * createListItem reuses customizeParagraph. Images are loaded from local paths resolved against an
 * HTML file directory. The inner ImageScaler then scales each image once per "imagescale" child
 * element, measuring page space from the Document given to the constructor.
 */
package ralveria.plugin.itext;

import com.lowagie.text.Anchor;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.List;
import com.lowagie.text.ListItem;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Element;

/**
 * Creates iText elements styled from the attributes of a StyleAttributeProvider.
 */
public class iTextStyle implements Cloneable{

	private static Logger log = Logger.getLogger(iTextStyle.class.getName());
	private StyleAttributeProvider sap;

	/**
	 * Read only by ImageScaler, to get the printable page width and height for the "pagewidth" and
	 * "pageheight" amounts.
	 */
	private final Document document;
	public iTextStyle(StyleAttributeProvider sap, Document document){
		this.sap = sap;
		this.document = document;
	}
	/**
	 * Object.clone makes a shallow copy, so the clone shares the same provider and document.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	/**
	 * Matches exact, case-sensitive names. Any other value, including null, gives Font.NORMAL.
	 */
	private int getFontStyle(String name) {
		if("bold".equals(name)){
			return Font.BOLD;
		}
		else if("italic".equals(name)){
			return Font.ITALIC;
		}
		else if("bolditalic".equals(name)){
			return Font.BOLDITALIC;
		}
		else if("underline".equals(name)){
			return Font.UNDERLINE;
		}
		else if("strikethrough".equals(name)){
			return Font.STRIKETHRU;
		}
		return Font.NORMAL;
	}
	
	public Chunk createChunk(String text){
		log.fine("create chunk font el found!");
		// Defaults are Helvetica, size 12, normal style and black. The style name is mapped
		// through getFontStyle.
		Font f = FontFactory.getFont(
				sap.getAttribute("fontname", "Helvetica"),
				sap.getAttribute("fontsize", 12),
				getFontStyle(sap.getAttribute("fontstyle", "normal")),
				sap.getAttribute("fontcolor", Color.black)
		);
		Chunk chunk = new Chunk(text, f);
		// Text rise shifts the chunk vertically; the default 0 keeps it on the baseline.
		chunk.setTextRise(sap.getAttribute("textrise", 0f));
		return chunk;
	}

	// org.jdom.Element is imported, so the iText alignment constants are fully qualified
	private int decodeAlignment(String alignment){
		if("Center".equalsIgnoreCase(alignment)){
			return com.lowagie.text.Element.ALIGN_CENTER;
		}else if("Right".equalsIgnoreCase(alignment)){
			return com.lowagie.text.Element.ALIGN_RIGHT;
		}else if("Justify".equalsIgnoreCase(alignment)){
			return com.lowagie.text.Element.ALIGN_JUSTIFIED;
		}else if("JustifyAll".equalsIgnoreCase(alignment)){
			return com.lowagie.text.Element.ALIGN_JUSTIFIED_ALL;
		}else if("Top".equalsIgnoreCase(alignment)){
			return com.lowagie.text.Element.ALIGN_TOP;
		}else if("Bottom".equalsIgnoreCase(alignment)){
			return com.lowagie.text.Element.ALIGN_BOTTOM;
		}else if("Middle".equalsIgnoreCase(alignment)){
			return com.lowagie.text.Element.ALIGN_MIDDLE;
		}else if("Baseline".equalsIgnoreCase(alignment)){
			return com.lowagie.text.Element.ALIGN_BASELINE;
		}else{
			return com.lowagie.text.Element.ALIGN_LEFT;
		}
	}
	
	public void customizeParagraph(Paragraph paragraph) {
		String al = sap.getAttribute("alignment");
		// A missing alignment leaves the paragraph's own alignment unchanged. Every later
		// attribute has a default, so each one is always set.
		if(al != null){
			paragraph.setAlignment(decodeAlignment(al));
		}
		float flid = sap.getAttribute("flindent", 0f);
		paragraph.setFirstLineIndent(flid);
		log.fine("flid=" + flid);
		paragraph.setIndentationLeft(sap.getAttribute("lindent", 0f));
		paragraph.setIndentationRight(sap.getAttribute("rindent", 0f));
		paragraph.setExtraParagraphSpace(sap.getAttribute("pextraspace", 0f));
		paragraph.setKeepTogether(sap.getAttribute("pkeeptogether", false));

		paragraph.setSpacingAfter(sap.getAttribute("spaceafter", 0f));
		paragraph.setSpacingBefore(sap.getAttribute("spacebefore", 0f));
	}
	
	public Paragraph createParagraph(String text){
		// A null text gives an empty paragraph; createCell relies on this before adding its styled
		// chunk.
		Paragraph paragraph = (text == null ? new Paragraph() : new Paragraph(text));
		customizeParagraph(paragraph);
		return paragraph;
	}

	public List createList(String htmlType) {
		List list;
		if("ul".equals(htmlType)){
			// A "ul" list is unnumbered, uses "listsymbol" (default "-") and indents by
			// "listindent" (default 10).
			list = new List(false, false, sap.getAttribute("listindent", 10f));
			String listSymbol = sap.getAttribute("listsymbol", "-");
			list.setListSymbol(listSymbol);
		}
		else if("ol".equals(htmlType)){
			list = new List(true, false, sap.getAttribute("listindent", 10f));
		}
		else if("dl".equals(htmlType)){
			// A "dl" list has no symbol and no symbol indent.
			list = new List(false, false, 0f);
			list.setListSymbol("");
		}else{
			// Any other type is logged and built like "ul", but keeps iText's default symbol.
			log.warning("unrecognized listtype=" + htmlType);
			list = new List(false, false, sap.getAttribute("listindent", 10f));
		}

		list.setIndentationLeft(sap.getAttribute("lindent", 0f));
		list.setIndentationRight(sap.getAttribute("rindent", 0f));

		String value = sap.getAttribute("firstlistchar");
		// Only the first character of "firstlistchar" is used.
		if(!isNull(value)){
			list.setFirst(value.charAt(0));
		}
		value = sap.getAttribute("firstlistnumber");
		// Runs after the list-character step. A non-numeric value throws NumberFormatException out
		// of this method.
		if(!isNull(value)){
			list.setFirst(Integer.parseInt(value));
		}
		return list;
	}
	
	/**
	 * A null or whitespace-only value counts as absent.
	 */
	private boolean isNull(String s){
		return (s==null) || (s.trim().length() == 0);
	}
	public ListItem createListItem() {
		ListItem listItem = new ListItem();
		// ListItem is a Paragraph, so it gets the same paragraph styling.
		customizeParagraph(listItem);
		return listItem;
	}
	
	public Anchor createAnchor() {
		return new Anchor();
	}
	
	public PdfPTable createTable(int columns) {
		PdfPTable table = new PdfPTable(columns);
		table.setSpacingAfter(sap.getAttribute("spaceafter", 0f));
		table.setSpacingBefore(sap.getAttribute("spacebefore", 0f));
		// The default of 1 makes the first row a repeated header unless "headerrowcount" is set to
		// 0.
		table.setHeaderRows(sap.getAttribute("headerrowcount", 1));
		String hal = sap.getAttribute("halignment");
		if(hal != null){
			table.setHorizontalAlignment(decodeAlignment(hal));
		}

		String	value = sap.getAttribute("widthpercentage");
		// Both widths are parsed with Float.parseFloat, so a malformed value throws
		// NumberFormatException to the caller. Both widths may be set.
		if(!isNull(value)){
			table.setWidthPercentage(Float.parseFloat(value));
		}
		
		value = sap.getAttribute("width");
		if(!isNull(value)){
			table.setTotalWidth(Float.parseFloat(value));
		}
		
		return table;
	}
	
	public PdfPCell createCell(int colSpan, String content) {
		PdfPCell cell;
		// A null content gives an empty cell. Otherwise the chunk and its wrapping paragraph are
		// styled from the same provider as the cell.
		if(content == null){
			cell = new PdfPCell();
		}else{
			Chunk chunk = createChunk(content);
			Paragraph paragraph = createParagraph(null);
			paragraph.add(chunk);
			cell = new PdfPCell(paragraph);
		}
		
		cell.setExtraParagraphSpace(sap.getAttribute("pextraspace", 0f));

		String value = sap.getAttribute("fixedheight");
		// A blank "fixedheight" leaves the cell's height to its content.
		if(!isNull(value)){
			cell.setFixedHeight(Float.parseFloat(value));
		}
		cell.setColspan(colSpan);
		String hal = sap.getAttribute("halignment");
		if(hal != null){
			cell.setHorizontalAlignment(decodeAlignment(hal));
		}
		String val = sap.getAttribute("valignment");
		// Uses the same decoder, so "Middle" gives ALIGN_MIDDLE and an unknown value gives
		// ALIGN_LEFT.
		if(val != null){
			cell.setVerticalAlignment(decodeAlignment(val));
		}
		
		log.finer("created cell hal=" + cell.getHorizontalAlignment() + " val=" + cell.getVerticalAlignment());
				
		return cell;
	}
	
	/**
	 * Returns null for a URL-like href, for a path outside the directory, or when loading fails.
	 * The href must be non-null.
	 */
	public Image createImage(String href, File htmlfileDirectory) {
		if(href.indexOf("://") != -1){
			log.warning("remote images not supported yet: ignoring href=" + href);
			return null;
		}
		
		Image img;
		try {
			// With a directory, href is resolved against it and made canonical, so "../x.png" that
			// leaves the directory is rejected. The absolute path then replaces href. Without a
			// directory, href is used as given.
			if(htmlfileDirectory!=null){
				File base = htmlfileDirectory.getCanonicalFile();
				File target = new File(htmlfileDirectory, href).getCanonicalFile();
				if(!isWithin(base, target)){
					log.warning("image outside html file directory: ignoring href=" + href);
					return null;
				}
				href = target.getPath();
			}
			log.fine("getting imageinstance href=" + href);
			img = Image.getInstance(href);
			scaleImage(img);
			// With no "alignment" attribute, "Left" decodes to ALIGN_LEFT.
			img.setAlignment(decodeAlignment(sap.getAttribute("alignment", "Left")));
			img.setIndentationLeft(sap.getAttribute("lindent", 0f));
			img.setIndentationRight(sap.getAttribute("rindent", 0f));
			img.setSpacingAfter(sap.getAttribute("spaceafter", 0f));
			img.setSpacingBefore(sap.getAttribute("spacebefore", 0f));
			return img;
		} catch (IOException e) {
			log.log(Level.WARNING, "IOException", e);
		} catch (BadElementException e) {
			log.log(Level.WARNING, "BadElementException", e);
		}
		
		return null;
	}

	/**
	 * Walks up the parents of target. Example: base /a and target /a/b/c.png visit /a/b/c.png,
	 * then /a/b, then /a, which matches. The target equal to base also counts.
	 */
	private boolean isWithin(File base, File target) {
		for (File f = target; f != null; f = f.getParentFile()) {
			if (f.equals(base)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A null image is ignored. Each "imagescale" element is applied in list order to the same
	 * image.
	 */
	public void scaleImage(Image img) {
		if(img == null){
			return;
		}
		java.util.List imagescales = sap.getChildElements("imagescale");
		if(imagescales != null && imagescales.size() > 0){
			for (Iterator iterator = imagescales.iterator(); iterator.hasNext();) {
				Element el = (Element) iterator.next();
				new ImageScaler(el, img).scale();
			}
		}else{
			log.fine("not scaling image as no imagescale elements");
		}
	}
	/**
	 * The constructor resolves the amounts and the x and y flags; scale then applies them
	 * according to "type".
	 */
	class ImageScaler{
		private Element el;
		private final Image img;
		private float xamount;
		private float yamount;
		/**
		 * These flags record whether xamount or yamount holds a usable value. A failed parse
		 * leaves its flag false.
		 */
		private boolean x;
		private boolean y;

		boolean preserveAspect = false;
		
		public ImageScaler(Element el, Image img){
			this.el = el;
			this.img = img;
			String yamount = el.getAttributeValue("yamount");
			if("true".equals(el.getAttributeValue("preserveaspect"))){
				preserveAspect = true;
			}
			if(yamount != null && !"".equals(yamount.trim())){
				try {
					if("pagewidth".equals(yamount)){
						this.yamount = getPageWidth();
					}else if("pageheight".equals(yamount)){
						this.yamount = getPageHeight();
					}else{
						this.yamount = Float.parseFloat(yamount);
					}
					// Both flags are still false at this point, so preserveaspect always derives
					// xamount from yamount. Example: a 100-wide, 200-high image with absolute
					// yamount 50 gives xamount (50/200)*100 = 25.
					if(!x && preserveAspect){
						// a percentage applies alike to both axes
						this.xamount = "percent".equals(el.getAttributeValue("type")) ? this.yamount : getOtherDimension(this.yamount, img.height(), img.width());
						x = true;
					}
					y = true;
				} catch (NumberFormatException e) {
					log.warning("couldn't parse yamount=" + yamount);
				}
			}

			String xamount = el.getAttributeValue("xamount");
			// An explicit xamount overrides one derived from yamount. A yamount is derived only if
			// none was parsed. Example: width 100, height 200, xamount 50 gives yamount
			// (50/100)*200 = 100.
			if(xamount != null && !"".equals(xamount.trim())){
				try {
					if("pagewidth".equals(xamount)){
						this.xamount = getPageWidth();
					}else if("pageheight".equals(xamount)){
						this.xamount = getPageHeight();
					}else{
						this.xamount = Float.parseFloat(xamount);
					}
					x = true;
					if(!y && preserveAspect){
						this.yamount = "percent".equals(el.getAttributeValue("type")) ? this.xamount : getOtherDimension(this.xamount, img.width(),img.height());
						y = true;
					}
				} catch (NumberFormatException e) {
					log.warning("couldn't parse xamount=" + xamount);
				}
			}
		}
		private float getPageWidth() {
			// Example: a 595-wide page with left and right margins of 36 gives 523.
			return document.getPageSize().width() - document.leftMargin() - document.rightMargin();
		}
		private float getPageHeight() {
			return document.getPageSize().height() - document.topMargin() - document.bottomMargin();
		}
		private float getOtherDimension(float amount, float prevValue, float nowValue) {
			// Float division, so a zero prevValue gives infinity or NaN instead of throwing.
			return (amount/prevValue)*nowValue;
		}

		public void scale(){
			String type = el.getAttributeValue("type");
			log.fine("scale image type=" + type + " x="+x + " y="+y + " xamount="+xamount + " yamount="+yamount);
			if("absolute".equals(type)){
				if(x && y){
					img.scaleAbsolute(xamount, yamount);
				}else if(x){
					img.scaleAbsoluteWidth(xamount);
				}else if(y){
					img.scaleAbsoluteHeight(yamount);
				}
			}else if("percent".equals(type)){
				if(x && y){
					img.scalePercent(xamount, yamount);
				}else if(x){
					// With only x set, the height stays at 100 percent.
					img.scalePercent(xamount, 100f);
				}else if(y){
					img.scalePercent(100f, yamount);
				}
				
			}else if("fit".equals(type)){
				if(x && y){
					img.scaleToFit(xamount, yamount);
				}else if(x){
					// With only x set, the image's current height() value serves as the height
					// bound.
					img.scaleToFit(xamount,this.img.height());
				}else if(y){
					img.scaleToFit(this.img.width(), yamount);
				}
				
			}else{
				// A missing or unknown type leaves the image unscaled.
				log.warning("scaletype not recognized");
			}
		}
	}
}
