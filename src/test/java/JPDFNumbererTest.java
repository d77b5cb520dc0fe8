/*
 * Builds US Letter PDFs with iText, runs JPDFNumberer on them in a child JVM, then reads the
 * written PDF back to check the stamped text, raw content-stream operators, font, exit codes and
 * messages. Each test makes its inputs with makePdf, calls run, and only then checks output or the
 * result file, because output holds just the latest run. The last test calls Roman directly
 * instead.
 */
import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/**
 * Runs JPDFNumberer as its users do, in a child java process, on US Letter PDFs written here.
 */
public class JPDFNumbererTest{
  
  /**
   * Each test gets a fresh directory that is deleted afterwards, so out.pdf can be reused as a
   * name across tests.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  
  /**
   * Merged stdout and stderr of the latest run call; every call replaces it.
   */
  private String output;
  
  private File makePdf(int pages) throws Exception{
    File file = tmp.newFile();
    Document doc = new Document(PageSize.LETTER);
    PdfWriter.getInstance(doc, new FileOutputStream(file));
    doc.open();
    for (int i = 0;i < pages;i++){
      doc.newPage();
      // Each page carries only the word "body", which numbers() strips so that just the stamp
      // remains.
      doc.add(new Paragraph("body"));
    }
    doc.close();
    return file;
  }
  
  private int run(String... args) throws Exception{
    // Uses this JVM's own java binary and classpath, so the child runs the classes under test; run
    // returns its exit code.
    List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home")+"/bin/java",
        "-cp", System.getProperty("java.class.path"), "JPDFNumberer"));
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    InputStream in = p.getInputStream();
    StringBuilder out = new StringBuilder();
    // The merged stream is drained to its end before waitFor, so the child cannot block on a full
    // pipe. Each byte becomes one char, which is enough for the ASCII messages checked here.
    for (int c;(c = in.read()) != -1;) out.append((char) c);
    output = out.toString();
    return p.waitFor();
  }
  
  /** The stamped numbers of pages 1 to n, "" where a page has none. */
  private List<String> numbers(File pdf) throws Exception{
    PdfReader reader = new PdfReader(pdf.getPath());
    PdfTextExtractor extractor = new PdfTextExtractor(reader);
    List<String> ret = new ArrayList<String>();
    for (int i = 1;i <= reader.getNumberOfPages();i++)
      ret.add(extractor.getTextFromPage(i).replace("body", "").trim());
    return ret;
  }
  
  private String content(File pdf, int page) throws Exception{
    // ISO-8859-1 maps each byte to one char, so operators such as Tf and Tm can be matched
    // literally.
    return new String(new PdfReader(pdf.getPath()).getPageContent(page), "ISO-8859-1");
  }
  
  private Object fontOf(File pdf) throws Exception{
    // Each entry is an Object array whose first element is the name of a font on page 1; this
    // takes the first one listed.
    return ((Object[]) BaseFont.getDocumentFonts(new PdfReader(pdf.getPath()), 1).get(0))[0];
  }
  
  @Test
  public void usageListsTheFontsSorted() throws Exception{
    assertEquals(0, run("-h", "in.pdf", "out.pdf"));
    assertTrue(output, output.startsWith("Usage: JPDFNum"));
    // Font names appear one per line after two tabs, in sorted order.
    assertTrue(output, output.contains("\t\tCourier\n\t\tCourier-Bold\n"));
    assertTrue(output, output.contains("\t\tTimes-Roman\n\t\tZapfDingbats\n"));
    // A single path with no output file also prints the usage and exits 0.
    assertEquals(0, run("in.pdf"));
    assertTrue(output, output.startsWith("Usage: JPDFNum"));
  }
  
  @Test
  public void defaultsNumberEveryPageCentredOnTheLetterPage() throws Exception{
    File out = new File(tmp.getRoot(), "out.pdf");
    assertEquals(0, run(makePdf(3).getPath(), out.getPath()));
    assertEquals(Arrays.asList("1", "2", "3"), numbers(out));
    // "1" in Times-Roman 12 is 6 points wide: (612 - 6) / 2 = 303.
    String page = content(out, 1);
    // With no options the stamp is at y 55, in 12-point text, with x centred as computed above.
    assertTrue(page, page.contains(" 12 Tf\n1 0 0 1 303 55 Tm\n(1)Tj"));
    assertEquals("Times-Roman", fontOf(out));
  }
  
  @Test
  public void romanNumeralsFromTheStartPage() throws Exception{
    File out = new File(tmp.getRoot(), "out.pdf");
    assertEquals(0, run("-R", "-s", "2", "-p", "1", makePdf(5).getPath(), out.getPath()));
    assertEquals(Arrays.asList("", "I", "II", "III", "IV"), numbers(out));
  }
  
  @Test
  public void fontFaceAndSize() throws Exception{
    File in = makePdf(1);
    File out = new File(tmp.getRoot(), "out.pdf");
    assertEquals(0, run("-font", "Courier", "-F", "20", in.getPath(), out.getPath()));
    assertEquals("Courier", fontOf(out));
    // "1" in Courier 20 is 12 points wide: (612 - 12) / 2 = 300.
    String page = content(out, 1);
    assertTrue(page, page.contains(" 20 Tf\n1 0 0 1 300 55 Tm"));
    
    // An unknown font name exits with 255 and lists the accepted names.
    assertEquals(255, run("-f", "Nope", in.getPath(), new File(tmp.getRoot(), "nope.pdf").getPath()));
    assertTrue(output, output.contains("Use one of: Courier, Courier-Bold, "));
    assertTrue(output, output.contains("Times-Roman, ZapfDingbats"));
  }
  
  @Test
  public void yOffset() throws Exception{
    File out = new File(tmp.getRoot(), "out.pdf");
    assertEquals(0, run("-y-offset", "100", makePdf(1).getPath(), out.getPath()));
    String page = content(out, 1);
    // Compared with the default, only y moves from 55 to 100; x stays at 303.
    assertTrue(page, page.contains("1 0 0 1 303 100 Tm"));
  }
  
  @Test
  public void pageRangeAndCounter() throws Exception{
    File in = makePdf(5);
    File out = new File(tmp.getRoot(), "out.pdf");
    // -e 15 lies past the five pages, so numbering simply runs to the end, from 7 on page 2.
    assertEquals(0, run("-start", "2", "-e", "15", "-p", "7", in.getPath(), out.getPath()));
    assertEquals(Arrays.asList("", "7", "8", "9", "10"), numbers(out));
    // This run overwrites the same output, and -end 3 leaves pages 4 and 5 bare.
    assertEquals(0, run("-s", "2", "-end", "3", "-page-number-offset", "7", in.getPath(), out.getPath()));
    assertEquals(Arrays.asList("", "7", "8", "", ""), numbers(out));
  }
  
  @Test
  public void errorsExitWithoutWritingTheOutput() throws Exception{
    String in = makePdf(1).getPath();
    File notPdf = tmp.newFile();
    Files.write(notPdf.toPath(), "not a pdf".getBytes("US-ASCII"));
    String out = new File(tmp.getRoot(), "out.pdf").getPath();
    assertEquals(255, run(new File(tmp.getRoot(), "missing.pdf").getPath(), out));
    assertTrue(output, output.contains("does not exist"));
    assertEquals(255, run(notPdf.getPath(), out));
    assertTrue(output, output.contains("Failed to open the input file"));
    assertEquals(255, run("-y", "abc", in, out));
    assertTrue(output, output.contains("Unable to parse y-offset: abc"));
    assertEquals(255, run("-s", "0", in, out));
    assertTrue(output, output.contains("Invalid start page: 0"));
    assertEquals(255, run("-x", "1", in, out));
    assertTrue(output, output.contains("Unrecognized option: -x"));
    // Checked after all five failures, this shows that none of them created the output file.
    assertFalse(new File(out).exists());
  }
  
  @Test
  public void romanNumeralsSubtract(){
    assertEquals("I", Roman.intToRoman(1));
    assertEquals("IV", Roman.intToRoman(4));
    assertEquals("IX", Roman.intToRoman(9));
    assertEquals("XIV", Roman.intToRoman(14));
    assertEquals("XL", Roman.intToRoman(40));
    assertEquals("XC", Roman.intToRoman(90));
    assertEquals("CD", Roman.intToRoman(400));
    assertEquals("CM", Roman.intToRoman(900));
    // 1994 gives M leaving 994, CM leaving 94, XC leaving 4, then IV.
    assertEquals("MCMXCIV", Roman.intToRoman(1994));
  }
}
