/*
 * File and log helpers over java.io: reading and writing bytes and text, copying and moving,
 * recursive deletion, GZIP compression into memory, and dated log files. Copies and byte writes go
 * through copyData with a 16 KiB buffer. copyFile loads the whole source into memory before
 * writing, and moveFile builds on it. Logging puts a timestamp on each line and either prints it
 * or appends it to an hourly file under a per-day logs directory made by getDirNameLogs.
 */
package com.quavotro.lib.utils.core;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

public class UtilFile {


 
//----------------------------------------------
// public
//----------------------------------------------

  public static boolean canWrite (String filePath) {
    // A missing file gives false.
    File file = new File (filePath);
    return file.canWrite ();
  }


  /**
   * Copies until read returns -1 and closes neither stream; the caller owns both.
   */
  public static void copyData(InputStream inputStream, OutputStream outputStream) throws IOException {
    int arraySize = 1024*16;
    byte[] buffer = new byte[arraySize];

    int n;
    while ((n = inputStream.read(buffer)) != -1) {
      outputStream.write(buffer, 0, n);
    }
  }


  /**
   * Reads the whole source into memory and closes it even on failure, and only then opens and
   * overwrites the destination.
   */
  public static void copyFile (String filePathSource, String filePathDest) throws IOException {
    FileInputStream inputStream = new FileInputStream (filePathSource);
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream ();
    try {
      copyData (inputStream, byteArrayOutputStream);
    } finally {
      inputStream.close ();
    }
    writeToFile (filePathDest, byteArrayOutputStream.toByteArray ());
  }


  /**
   * A missing file counts as deleted and gives true.
   */
  public static boolean deleteFile (String filePath) {
    File file = new File (filePath);

    if (file.exists ()) {
      return file.delete ();
    } else {
      return true;
    }
  }


  /**
   * Deletes a file or a directory with its content, skipping entries whose names are excluded.
   *
   * @param fileOrDirectory
   * @param excludedFileNames
   */
  public static void deleteFileRecursive (File fileOrDirectory, ArrayList<String> excludedFileNames) {
    // Children are deleted before their parent, because File.delete removes only empty
    // directories; a directory that still holds an excluded entry stays. Exclusion matches the
    // bare name at any depth.
    if (fileOrDirectory.isDirectory ()) {
      for (File child : fileOrDirectory.listFiles ()) {
        deleteFileRecursive (child, excludedFileNames);
      }
    }

    if (excludedFileNames.isEmpty () ||
        !excludedFileNames.contains (fileOrDirectory.getName ())
        ) {
      fileOrDirectory.delete ();
    }
  }


  /**
   * Builds suffix + "logs/" + fileName + "/" + yyyyMMdd using the platform separator and creates
   * any missing directories. It returns the path with a trailing slash, or an empty string when
   * creation fails. The suffix is joined with no separator, so it must end with its own.
   */
  public static String getDirNameLogs (String suffix, String fileName) {
    StringBuffer stringBuffer = new StringBuffer ();

    if (!UtilString.isEmpty (suffix)) {
      stringBuffer.append (suffix);
    }

    stringBuffer.append ("logs");

    stringBuffer.append (File.separator);
    if (!UtilString.isEmpty (fileName)) {
      stringBuffer.append (fileName);
      stringBuffer.append (File.separator);
    }

    stringBuffer.append (UtilFile.getFileNameDate("", false));

    String result = stringBuffer.toString ();
    File file = new File (result);

    if (!file.exists ()) {
      if (file.mkdirs ()) {
        result += "/";
      } else {
        result = "";
      }
    } else {
      result += "/";
    }

    return result;
  }


  /**
   * Append DateTime to given fileName, with or without time
   *
   * @param fileName
   * @param withTime
   * @return string(yyyymmdd) or string(yyyymmdd_HHMMSS)
   */
  public static String getFileNameDate (String fileName, boolean withTime) {
    return getFileNameDate (Calendar.getInstance ().getTimeInMillis(), fileName, withTime);
  }


  /**
   * Appends the date, in the default locale and zone, to fileName: yyyyMMdd, or yyyyMMdd_HHmmss
   * when withTime is set.
   */
  public static String getFileNameDate (long timeInMillis, String fileName, boolean withTime) {
    String format = "yyyyMMdd";

    if (withTime) {
      format += "_HHmmss";
    }

    format = fileName + new SimpleDateFormat(format, Locale.getDefault()).format(timeInMillis);
    return format;
  }


  public static String getFileNameFromPath (String filePath) {
    File file = new File (filePath);
    return file.getName ();
  }


  /**
   * Compresses the stream with GZIP and returns the compressed data as a new stream.
   *
   * @param inputStream
   * @return compressed stream, or null on failure
   */
  public static InputStream gzip (InputStream inputStream) {
    // Reads the whole input into a GZIP stream held in memory, closes the input, and wraps the
    // compressed bytes for reading. An IOException is printed and null is returned. The loop stops
    // on any read that returns zero or less.
    byte[] buffer = new byte[1024*4];
    int length;
    GZIPOutputStream gzipOutputStream = null;
    ByteArrayOutputStream byteArrayOutputStream = null;
    DataInputStream dataInputStream = null;

    try {
      byteArrayOutputStream = new ByteArrayOutputStream();
      gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);

      while ((length = inputStream.read(buffer)) > 0) {
        gzipOutputStream.write(buffer, 0, length);
      }

      inputStream.close();
      gzipOutputStream.finish();
      gzipOutputStream.close();
      byte[] gzip = byteArrayOutputStream.toByteArray();

      ByteArrayInputStream bain = new ByteArrayInputStream(gzip);
      dataInputStream = new DataInputStream(bain);
    } catch (IOException e) {
      e.printStackTrace();
    }

    return dataInputStream;
  }


  public static boolean isFileExists (String filePath) {
    File file = new File (filePath);
    return file.exists ();
  }


  /**
   * Write line to StdOut or file system
   *
   * @param dirNameSuffix
   * @param fileNamePrefix
   * @param line
   * @param isLogToFile
   */
  public static void log (String dirNameSuffix, String fileNamePrefix, String fileNameSuffix, String line, boolean isLogToFile) {
    // The timestamp comes from UtilString.formatDateTime and is joined to the line with " : ".
    line = UtilString.formatDateTime (System.currentTimeMillis(), true, false, true, false) + " : " + line;

    if (isLogToFile) {
      UtilFile.writeToLogFile (dirNameSuffix, fileNamePrefix, fileNameSuffix, line, "txt");
    } else {
      System.out.println (line);
    }
  }


  /**
   * Uses an empty file name prefix and suffix.
   */
  public static void log (String dirNameSuffix, String line, boolean isLogToFile) {
    log (dirNameSuffix, "", "", line, isLogToFile);
  }


  /**
   * Same as above, but always writes to the log file.
   */
  public static void log (String dirNameSuffix, String line) {
    log (dirNameSuffix, "", "", line, true);
  }


  /**
   * Move file
   *
   * @param srcFileName
   * @param destFileName
   */
  public static void moveFile (String srcFileName, String destFileName) throws IOException {
    // Copies and then deletes; the deleteFile result is ignored, so a failed delete leaves both
    // files in place.
    UtilFile.copyFile (srcFileName, destFileName);
    UtilFile.deleteFile (srcFileName);
  }


  /**
   * Opens absolute paths only; returns null for relative ones.
   *
   * @param filePath
   */
  public static FileInputStream openFileInputStream (String filePath) throws Exception {
    if (filePath.startsWith ("/")) {
      return new FileInputStream (filePath);
    } else {
      return null;
    }
  }


  /**
   * The stream is closed inside readFromInputStream.
   */
  public static byte[] readFromFile (String filePath) throws FileNotFoundException {
    File file = new File (filePath);

    return readFromInputStream (new FileInputStream (file));
  }


  /**
   * Copies raw bytes straight from the stream; because the reader wraps that stream, closing the
   * reader closes it too. Errors are printed, and the bytes read up to that point are returned.
   */
  public static byte[] readFromInputStream (InputStream inputStream) {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream ();
    BufferedReader bufferedReader = null;

    try {
      bufferedReader = new BufferedReader (new InputStreamReader (inputStream));
      copyData (inputStream, byteArrayOutputStream);
      bufferedReader.close ();
    } catch (Exception e) {
      e.printStackTrace ();
    } finally {
      try {
        bufferedReader.close ();
      } catch (Exception e) {
        e.printStackTrace ();
      }
    }

    return byteArrayOutputStream.toByteArray ();
  }


  /**
   * Returns lines without their terminators; the reader is closed even when reading fails.
   */
  public static ArrayList<String> readTextFromFile(String filePath) throws IOException {
    ArrayList<String> result = new ArrayList<String> ();
    String line;

    BufferedReader reader = new BufferedReader(new FileReader (filePath));

    try {
      while ( (line = reader.readLine()) != null) {
        result.add (line);
      }
    } finally {
      reader.close();
    }

    return result;
  }


  /**
   * Overwrites the file; returns false and logs the error when opening or writing fails.
   */
  public static boolean writeToFile (String filePath, String text) {
    BufferedWriter bufferedWriter = null;

    try {
      File file = new File (filePath);
      bufferedWriter = new BufferedWriter (new FileWriter (file, false));
      bufferedWriter.write (text);
      bufferedWriter.flush ();
    } catch (Exception e) {
      Log.e("UtilFile", "writeToFile: ", e);
      return false;
    } finally {
      try {
        bufferedWriter.close ();
      } catch (Exception e) {
      }
    }

    return true;
  }


  /**
   * Overwrites the file; the output stream is closed even on failure.
   */
  public static void writeToFile (File file, byte[] byteArray) throws IOException {
    InputStream is = new ByteArrayInputStream (byteArray);
    FileOutputStream os = new FileOutputStream (file);

    try {
      copyData (is, os);

      os.flush ();
    } finally {
      os.close ();
    }
    is.close ();
  }


  public static void writeToFile (String filePath, byte[] byteArray) throws IOException {
    File file = new File (filePath);

    writeToFile (file, byteArray);
  }


  /**
   * Appends to the logs directory + yyyyMMdd_HH + optional "_" + fileNameSuffix + "." + extension,
   * so each hour gets its own file. Each line is written after a newline, so a new file starts
   * with an empty line. Errors are printed, not thrown.
   */
  public static void writeToLogFile (String dirNameSuffix, String fileNamePrefix, String fileNameSuffix, String line, String fileExtension) {
    BufferedWriter bufferedWriter = null;

    try {
      String result = UtilFile.getDirNameLogs(dirNameSuffix, fileNamePrefix);
      result += new SimpleDateFormat ("yyyyMMdd_HH", Locale.getDefault ()).format (Calendar.getInstance ().getTime ());
      if (!UtilString.isEmpty (fileNameSuffix)) {
        result += "_" + fileNameSuffix;
      }
      result += "." + fileExtension;

      File file = new File (result);
      bufferedWriter = new BufferedWriter (new FileWriter (file, true));
      bufferedWriter.write ("\n" + line);
    } catch (Exception e) {
      e.printStackTrace ();
    } finally {
      try {
        bufferedWriter.close ();
      } catch (Exception e) {
        e.printStackTrace ();
      }
    }
  }

}
