/*
 * Turns a text stream into named sections of string key/value pairs and answers lookups by section
 * and key. load reads the whole stream as UTF-8 and splits it at CR, LF or CRLF breaks. It hands
 * each line to parseLine, which carries the current section from one line to the next. getString,
 * getInt and getIntHex then read the resulting tables.
 */
package com.dorverel.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class IniFile
{
  /**
   * Maps each section name to a Hashtable of key to value strings. A section header seen again
   * reuses its existing table, so its entries merge.
   */
  public Hashtable sections = new Hashtable();
  private String currentSection;
  private Hashtable currentTable;

  // Lines starting with "//" are comments, ":name" starts a section, "key=value" adds an entry.
  private void parseLine(String line, int lineStart, int lineEnd)
  {
    // Lines shorter than two characters are ignored, which also keeps the "//" test from reading
    // past the line.
    if (lineEnd - lineStart < 2)
      return;
    
    if ((line.charAt(lineStart) != '/') || (line.charAt(lineStart + 1) != '/'))
      switch (line.charAt(lineStart))
      {
        case ':':
          String section = line.substring(lineStart + 1, lineEnd);
          if (!section.equals(currentSection))
          {
            currentSection = section;
            currentTable = ((Hashtable)sections.get(currentSection));
            if (currentTable == null)
            {
              currentTable = new Hashtable();
              sections.put(currentSection, currentTable);
            }
          } 
          break;
        default:
          // indexOf searches the rest of the whole text, so an index at or past lineEnd means this
          // line has no '='. The key ends at the first '=', so a value may contain more of them.
          int i = line.indexOf("=", lineStart);
          // A key=value line before any section belongs to none and is skipped.
          if ((i < 0) || (i >= lineEnd) || (currentTable == null))
            return; 
          currentTable.put(line.substring(lineStart, i), line.substring(i + 1, lineEnd));
      } 
  }
  
  private static String readAll(InputStream in)
  {
    String s = null;
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      while (true)
      {
        int n = in.read();
        if (n == -1)
          break;
        out.write(n);
      } 
      byte[] data = out.toByteArray();
      return new String(data, "UTF-8");
    }
    catch (Exception ex) {}
    // Any exception while reading or decoding ends up here, and null is returned.
    return s;
  }
  
  public final String getString(String sectionName, String key)
  {
    Hashtable section = (Hashtable)sections.get(sectionName);
    return section == null ? null : (String)section.get(key);
  }


  public final void load(InputStream is)
  {
    String data = readAll(is);
    int length = data.length();
    int lastpos = 0;
    int curpos = 0;
    while (curpos < length) {
      switch (data.charAt(curpos))
      {
        case '\r':
        case '\n':
          parseLine(data, lastpos, curpos);
          lastpos = curpos + 1;
          // CR followed by LF counts as a single break. A second LF right after an LF is also
          // skipped, which only drops an empty line that parseLine would ignore anyway.
          if ((lastpos < length) && (data.charAt(lastpos) == '\n')) {
            lastpos++;
          }
          curpos = lastpos;
          break;
        default:
          curpos++;
      }
    }
    // A last line without a trailing break is parsed only if at least two characters remain. For
    // example, with length 10, lastpos 8 parses two characters and lastpos 9 skips the single one.
    if (lastpos < length - 1) {
      parseLine(data, lastpos, length);
    }
  }
  
  public final int getInt(String section, String key) {
    String val = getString(section, key);
    // A missing key gives 0. A value that is not a decimal integer makes Integer.valueOf throw
    // NumberFormatException.
    return val != null ? Integer.valueOf(val).intValue() : 0;
  }
  
  public final int getIntHex(String section, String key)
  {
    String val = getString(section, key);
    // The value is read as base 16, so "ff" gives 255. A missing key gives 0.
    return val != null ? Integer.valueOf(val, 16).intValue() : 0;
  }
}
