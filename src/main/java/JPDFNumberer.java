/*
 * Stamps a page number onto each page in a chosen range of an existing PDF and writes the result
 * to a new file with iText. main first builds the set of fourteen standard PDF font names, then
 * reads option/value pairs from every argument except the last two, which are the input and output
 * paths. It opens the input with PdfReader and wraps it in a PdfStamper bound to the output
 * stream. For each page in range it draws the number horizontally centered at the chosen height
 * above the bottom edge. Bad options, unparsable numbers or I/O failures end the process with exit
 * code -1.
 */
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Numbers the pdf given the input file (and the options).
 */
public class JPDFNumberer{
  
  public static void main(String[] args){
    TreeSet<String> validFonts = new TreeSet<String>();
    validFonts.add("Courier");
    validFonts.add("Courier-Bold");
    validFonts.add("Courier-BoldOblique");
    validFonts.add("Courier-Oblique");
    validFonts.add("Helvetica");
    validFonts.add("Helvetica-Bold");
    validFonts.add("Helvetica-BoldOblique");
    validFonts.add("Helvetica-Oblique");
    validFonts.add("Symbol");
    validFonts.add("Times-Bold");
    validFonts.add("Times-BoldItalic");
    validFonts.add("Times-Italic");
    validFonts.add("Times-Roman");
    validFonts.add("ZapfDingbats");
    // Help is shown and the process exits with code 0 when fewer than two arguments are given or
    // the first is -h, even if paths follow it.
    if ((args.length < 2) || ((args.length >= 1) && (args[0].equals("-h")))){
      System.err.println("Usage: JPDFNum [switch opt] <inputpdf> <outputpdf>");
      System.err.println("\t where [switch opt] is any of the following switch options:");
      System.err.println("\t -y : specify the y-offset in points of the page number from the bottom of the page.");
      System.err.println("\t -f : specify the font-face.  Can be one of the following:");
      for (Iterator<String> sit = validFonts.iterator();sit.hasNext();)
        System.err.println("\t\t"+sit.next());
      System.err.println("\t -F : specify the font-size in points.");
      System.err.println("\t -R : Use roman numerals.");
      System.err.println("\t -s : Start number on the page specified.");
      System.err.println("\t -e : Stop numbering on the page specified.");
      System.err.println("\t -p : Start the page counter at the value specified.");
      System.exit(0);
    }
    //Read commandline parameters
    int offsetY = 55;
    int startPage = 1;
    // Zero means number through the last page; the real value is resolved once the page count is
    // known.
    int endPage = 0;
    // This is the printed value, not the page index, and it advances in step with each stamped
    // page.
    int pageNumber = 1;
    boolean roman = false;
    String fontFace = "Times-Roman";
    float fontSize = 12f;
    Position position = Position.BOTTOM_CENTERED;
    // The loop stops before the final two arguments, which are always taken as paths; each option
    // normally consumes two slots, e.g. "-y 40 in.pdf out.pdf" runs only once, with i=0.
    for (int i = 0;i < args.length - 2;i += 2){
      String key = args[i];
      String val = args[i+1];
      if (key.equals("-y") || key.equals("-y-offset")){
        offsetY = parseInt(val, "y-offset");
      } else if (key.equals("-f") || key.equals("-font")){
        if (validFonts.contains(val)){
          fontFace = val;
          System.err.println(" > Setting font to: "+val);
        } else {
          System.err.println(" > Invalid font: "+val);
          Iterator<String> sit = validFonts.iterator();
          if (sit.hasNext()){
            System.err.print(" > Use one of: "+sit.next());
            while (sit.hasNext()){
              System.err.print(", "+sit.next());
            }
          }
          System.err.println();
          System.err.println(" > Default is Times-Roman");
          System.exit(-1);
        }
      } else if (key.equals("-R")){
        // -R takes no value, so step back one argument
        roman = true;
        // Together with the loop's i += 2, this advances by one, so the argument after -R is read
        // as the next key.
        i--;
        System.err.println(" > Using roman numerals.");
      } else if (key.equals("-F") || key.equals("-font-size")){
        // The size is parsed as an int and widened to float, so a fractional size such as 10.5 is
        // rejected.
        fontSize = parseInt(val, "font size");
      } else if (key.equals("-s") || key.equals("-start")){
        startPage = parseInt(val, "start page");
        if (startPage <= 0){
          System.err.println(" > Invalid start page: "+val);
          System.exit(-1);
        }
      } else if (key.equals("-e") || key.equals("-end")){
        endPage = parseInt(val, "end page");
      } else if (key.equals("-p") || key.equals("-page-number-offset")){
        pageNumber = parseInt(val, "page number offset");
      } else {
        System.err.println("Unrecognized option: "+key);
        System.exit(-1);
      }
    }
    System.err.println("==== Checking input and output files =============");
    String inputFilePath = args[args.length-2];
    String outputFilePath = args[args.length-1];
    File inputFile = new File(inputFilePath);
    File outputFile = new File(outputFilePath);
    if (!inputFile.exists()){
      System.err.println(" > Input file: \""+inputFilePath+"\" does not exist.");
      System.exit(-1);
    }
    if (outputFile.exists()){
      System.err.println(" > Output file: \""+outputFilePath+"\" already exists...");
      System.err.println(" > I hope its okay if I overwrite it!");
    }
    System.err.println("==== Opening input pdf file ======================");
    FileOutputStream outputStream = null;
    try{
      //Read the PDF
      PdfReader reader = null;
      try{
        reader = new PdfReader(inputFilePath);
      } catch (IOException ex){
        System.err.println(" > Failed to open the input file using iText PdfReader");
        System.exit(-1);
      }
      
      // The output is opened only after the reader succeeds, so an unreadable input leaves an
      // existing output file untouched.
      outputStream = new FileOutputStream(outputFilePath);
      PdfStamper stamper = new PdfStamper(reader, outputStream);
      //Fetch the new font object
      BaseFont bf = BaseFont.createFont(fontFace, "UTF-8", true);
      
      int pages = reader.getNumberOfPages();
      // Zero or a value past the page count is clamped to the last page, e.g. -e 25 on a 10-page
      // file gives 10; a start beyond the end stamps nothing.
      if (endPage == 0 || pages < endPage){
        endPage = pages;
      }
      System.err.print("[Adding page numbers to page: ");
      // With -s 3 -p 1 on a 5-page file, pages 3, 4 and 5 are labelled 1, 2 and 3.
      for (int i = startPage;i <= endPage;i++,pageNumber++){
        
        // Over-content is drawn above the page's existing content, so the number is not hidden by
        // it.
        PdfContentByte over = stamper.getOverContent(i);
        Rectangle rect = reader.getPageSizeWithRotation(i);
        
        String pageNumStr = "";
        if (roman){
          pageNumStr = Roman.intToRoman(pageNumber);
        } else {
          pageNumStr = Integer.toString(pageNumber);
        }
        
        //Start page string manipulations
        over.beginText();
        over.setFontAndSize(bf, fontSize);
        switch (position){
          case BOTTOM_CENTERED:
            float pageNumStrWidth = bf.getWidthPointKerned(pageNumStr, fontSize);
            // x = (page width - text width) / 2, e.g. (612 - 12) / 2 = 300; the rotated page size
            // keeps the centering on the displayed width.
            over.setTextMatrix((rect.getWidth() - pageNumStrWidth)/2, offsetY);
            break;
          default:
            System.err.println("Invalid write position specified.");
            System.exit(-1);
            break;
        }
        over.showText(pageNumStr);
        over.endText();
        // end string manipulations
        if (i > startPage) System.err.print(", ");
        System.err.print(i);
        System.err.flush();
      }
      //Save and close
      stamper.close();
      System.err.println("]");
      System.err.println("==== Done! =======================================");
    }catch (Exception ex){
      ex.printStackTrace();
      System.exit(-1);
    }
  }
  
  /**
   * Returns the parsed value or exits with -1; the initial 0 is never returned on failure.
   */
  private static int parseInt(String val, String msg){
    int ret = 0;
    try{
      ret = Integer.parseInt(val);
      System.err.println(" > Setting "+msg+" to "+val);
    } catch (NumberFormatException e){
      System.err.println(" > Unable to parse "+msg+": "+val);
      System.exit(-1);
    }
    return ret;
  }
}
