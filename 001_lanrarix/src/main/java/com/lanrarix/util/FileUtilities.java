package com.lanrarix.util;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.mime.MimeUtilities;
import com.lanrarix.util.zip.ZipEntryProcessor;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** <p>
 * Collection of helper routines for handling files. This includes<br>
 * <li>storage, copying, deletion and streaming to disk</li><br>
 * <li>staging data in memory and transferring it to disk or between streams</li><br>
 * <li>embedding files in zip archives, getting a file from an archive
 *     and zipping the contents of a directory</li><br>
 * <li>converting a file to BASE64</li><br>
 * <p>
 * Even though the name implies File-centricity, <i>e.g.</i> where File objects
 * are referred to directly, there are many methods that deal with InputStreams and OutputStreams
 * which thus allow some of the work to be performed memory-only.</p>
 * 
 */
public class FileUtilities {

    // Basic logger
    private static final Logger LOG = LogManager.getLogger(FileUtilities.class);

    // Buffer size used for copying, streaming etc
    private static final int BUFFER_SIZE = DMProperties.getInt("lanrarix.stream.buffer.size", 4096);

    /** bytes in a Kb */
    public static final int KB = 1024;

    /** bytes in a Mb */
    public static final int MB = 1024 * KB;

    /** bytes in a Gb */
    public static final int GB = 1024 * MB;

    /**
     * Returns a human readable (i.e. in Kb / Mb / Gb)
     * formatted version of a size in bytes
     *
     * @param bytes number of bytes
     * @return as a formatted string
     */
    public static String convertBytesToString(long bytes) {

        String full = null;
        // Integer division truncates rather than rounds. 1536 gives "1 Kb", and 1073741823 gives
        // "1023 Mb". Negative counts fall through to "bytes".
        if ( bytes/GB > 0 )
            full = String.valueOf (bytes/GB) + " Gb";
        else if( bytes/MB > 0 )
            full = String.valueOf (bytes/MB) + " Mb";
        else if( bytes/KB > 0 )
            full = String.valueOf (bytes/KB) + " Kb";
        else
            full = String.valueOf(bytes) + " bytes";

        return full;
    }

    /**
     * @see File#createTempFile(java.lang.String, java.lang.String)
     */
    public static File createTempDir(String prefix, String suffix) throws IOException {

        // createTempFile reserves a unique name. It is then deleted and recreated as a directory
        // under that name. Either step failing gives an IOException with no message.
        File temp = File.createTempFile(prefix, suffix);
        if (!temp.delete()) 
            throw new IOException();
        if (!temp.mkdir()) {
            throw new IOException();
        }
        return temp;
    }
    
    /**
     * @see File#createTempFile(java.lang.String, java.lang.String)
     */
    public static File createTempFile(String prefix, String suffix) throws IOException {
        return File.createTempFile(prefix, suffix);
    }
    
    /**
     * @see File#createTempFile(java.lang.String, java.lang.String, File)
     */
    public static File createTempFile(String prefix, String suffix, File dir) throws IOException {
        return File.createTempFile(prefix, suffix, dir);
    }

    /**
     * Delete the given file if possible.<br>
     *<br>
     * We cope with trees of files and as a result the easiest way to handle recursion
     * is to call the method again.
     *
     * @see File#delete()
     * @param file to delete
     * @return true if all files along with the given one were deleted
     */
    public static boolean deleteRecursively( File file ) {

        if ( file != null ) {
            if( file.isDirectory() ) {
                File[] files = file.listFiles();
                boolean deleted = true;

                if ( files != null ) {

                    for( int i = 0; i < files.length; i++ ) {
                        // '&=' keeps deleting the remaining children after a failure, while
                        // remembering that something failed.
                        deleted &= deleteRecursively( files[i] );
                    }

                } else {
                    // listFiles gives null if the folder could not be read
                    LOG.warn( "Unable to clear away folder:"+file.getAbsolutePath() );
                    deleted = false;
                }
                // Use '&', not '&&', so the directory delete is still attempted when a child
                // failed. File.delete refuses a non-empty directory, which is why children go
                // first.
                return deleted & file.delete();

            } else
                return file.delete();
        } else
            return false;
    }
    
    /**
     * Delete all the given files if possible.
     *
     * @see File#delete()
     * @param files all of which we should delete
     * @return true if all files were deleted
     * @throws SecurityException If a security manager exists and its 
     * java.lang.SecurityManager.checkDelete(java.lang.String) method denies delete access to the file
     */
    public static boolean delete( File[] files)  {
        
        // Every file is attempted even after a failure. A null array counts as success, but a null
        // element throws.
        boolean problems = false;
        if ( files != null )
            for( int i = 0; i < files.length; i++ ) {
                problems |= ! files[i].delete(); 
            }
        return !problems;
    }

    /**
     * Delete the given file if possible.
     *
     * @see File#delete()
     * @param file to delete
     * @return true if the given file was deleted
     * @throws SecurityException If a security manager exists and its 
     * java.lang.SecurityManager.checkDelete(java.lang.String) method denies delete access to the file
     */
    public static boolean delete( File file ) {

        // A null file returns true.
        boolean problem = true;
        if ( file != null )
            problem = file.delete();
        return problem;
    }
    
    /**
     * This method zips the directory
     * @param zipFile
     *            new zip file name
     * @param directory
     *            to be zipped
     * @throws IOException
     *             if any problem happens to zip
     */
    public static void zip(File zipFile, File directory) throws IOException {

        zip(zipFile, directory, null);
    }

    /**
     * This method zips the directory, optionally with only those files listed in toInclude.
     * @param zipFile
     *            new zip file name
     * @param directory
     *            to be zipped
     * @param toInclude list of files to include if defined, null for all
     * @throws IOException
     *             if any problem happens to zip
     */
    public static void zip(File zipFile, File directory, List toInclude) throws IOException {

        zip(zipFile, directory, toInclude, -1);
    }

    /**
     * This method zips the directory, optionally with only those files listed in toInclude.
     * @param zipFile
     *            new zip file name
     * @param directory
     *            to be zipped
     * @param toInclude list of files to include if defined, null for all
     * @param compressionLevel 0 is uncompressed (store) to 9 is best compression or -1 for default)
     * @throws IOException if any problem happens to zip
     */
    public static void zip(File zipFile, File directory, List toInclude, int compressionLevel) throws IOException {

        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
        // Level -1 selects the deflater default. Values outside -1..9 are rejected by
        // ZipOutputStream.
        zos.setLevel(compressionLevel);

        byte[] buf = new byte[BUFFER_SIZE];

        try {
            // This only trips when the configured buffer size is zero.
            if ( buf.length == 0 ) {
                throw new IllegalStateException("BUFFER_SIZE is zero - bad configuration");
            }

            // Create a new list of files
            File[] files = directory.listFiles();
            int bytesRead;
            for ( int i = 0; i < files.length; i++ ) {

                // cycle through the files but only consider files and optionally
                //   only those that exist in list of files to be included
                if ( files[i].isFile() && (toInclude == null || toInclude.contains( files[i] )) ) {

                    // Only direct files of the directory are added, named by their bare file name.
                    // Subdirectories are not descended into.
                    ZipEntry zipEntry = new ZipEntry(files[i].getName());
                    zos.putNextEntry(zipEntry);
                    FileInputStream in = new FileInputStream(files[i]);
                    try {
                        // put the entry content into the zip
                        while ( (bytesRead = in.read(buf)) != -1 )
                            zos.write(buf, 0, bytesRead);
                    } finally {
                        in.close();
                    }
                    zos.closeEntry();
                }
            }
        } finally {
            zos.close();
        }
    }

    /**
     * This method unzips.
     * 
     * @param zipFile the zip file to read
     * @param directory where the entries are written
     * @return the names of the file entries in the zip file.
     * @throws IOException
     */
    public static String[] unzip(File zipFile, File directory) throws IOException {
        
        ZipInputStream zipInput = new ZipInputStream(new FileInputStream(zipFile));
        try {
            return unzip( zipInput, directory );
        } finally {
            close(zipInput);
        }
    }

    /**
     * This method unzips.
     * 
     * @param source the zip stream to read
     * @param directory where the entries are written
     * @return the names of the file entries in the zip file.
     * @throws IOException
     */
    public static String[] unzip(ZipInputStream source, File directory) throws IOException {
        ArrayList entryNames = new ArrayList();
        
        ZipEntry entry;
        byte[] buf = new byte[BUFFER_SIZE];
        while ((entry = source.getNextEntry()) != null) {
            if ( entry.isDirectory() ) {
                // first create any directory structure required
                File dir = new File(directory, entry.getName());
                // Check the target before mkdirs so that nothing is created outside the directory
                // for a hostile entry name.
                checkInsideDirectory(directory, dir);
                dir.mkdirs();
            } else {
                // Only file entries are recorded. Directory entries are created on disk but are
                // not returned.
                entryNames.add(entry.getName());
                File file = new File(directory, entry.getName());
                // The same containment rule applies to file entries. It runs before the parent
                // directories are made and before the file is opened.
                checkInsideDirectory(directory, file);
                // create any directory structure required
                file.getParentFile().mkdirs();
                FileOutputStream fOut = new FileOutputStream(file); 
                try {
                    // streamOut stops at the end of the current entry, not the end of the archive,
                    // so the loop can move on to the next entry. The buffer is shared by all
                    // entries.
                    streamOut(source, fOut, buf);
                } finally {
                    close(fOut); 
                }
            }
        }
        
        String[] entryNameArray = new String[entryNames.size()];
        entryNames.toArray(entryNameArray);
        return entryNameArray;
    }

    /**
     * Rejects a zip entry target that would end up outside the given directory.
     */
    private static void checkInsideDirectory(File directory, File target) throws IOException {
        // Canonical paths resolve ".." segments and symbolic links, so an entry such as "../x" is
        // judged by where it really lands. A null directory means the current working directory.
        String base = (directory != null ? directory : new File("")).getCanonicalPath();
        String path = target.getCanonicalPath();
        // The trailing separator stops a sibling that shares the prefix from passing. For example,
        // base "/tmp/out" must not accept "/tmp/outside/f".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if ( !path.equals(base) && !path.startsWith(prefix) )
            throw new IOException("Zip entry is outside the target directory: " + target.getPath());
    }

    /**
     * Jar up the directory into the given file.
     *
     * @param directory to be zipped
     * @param jarFile new jar file name
     */
    public static void jar (File directory, File jarFile)
            throws IOException 
    {
        JarOutputStream jos = null;
        try {
            jar( directory, jos = new JarOutputStream( new FileOutputStream( jarFile ) ) );
        } finally {
            close( jos );
        }
    }
    
    /**
     * Jar up the directory into the given out stream.
     *
     * @param directory to be jar'd
     * @param jos out stream to fill from the directory
     */
    public static void jar (File directory, JarOutputStream jos)
            throws IOException 
    {
        jar(directory, jos, "", new byte[BUFFER_SIZE]);    
    }

    /**
     * Performs the main work of building the jar file
     */
    public static void jar (File directory, JarOutputStream jos, String base, byte[] buf)
            throws IOException 
    {
        // Create a new list of files
        File[] files = directory.listFiles( );

        for ( int i = 0; i < files.length; i++ ) {
            StringBuffer cur = new StringBuffer();
            if( base != null )
                cur.append( base );
            // A base of "" adds no separator, so top-level names have no leading '/'. A base
            // ending in '/' is not doubled.
            if( cur.length() > 0 && cur.charAt( cur.length() - 1 ) != '/' )
                cur.append( '/' );

            cur.append( files[i].getName() );

            if ( files[i].isDirectory() ) {
                // Directory entries end in '/' and are written before their contents. The
                // recursion passes this name as the base for the children.
                cur.append( '/' );
                    
                jos.putNextEntry( new JarEntry( cur.toString() ) );
                jos.closeEntry();
                    

                jar( files[i], jos, cur.toString(), buf );
                    
            } else {
                        
                // Add the next jar entry
                jos.putNextEntry( new JarEntry( cur.toString() ) );
                        
                // copy contents of the resource into the jar
                streamOut( files[i], jos, buf );

                jos.closeEntry();
            }
        }
    }

    /**
     * Store contents of an InputStream <em>e.g.</em> parameter file input or 
     * an embedded resource, out to the given file.
     *
     * @param in stream which we open and completely read
     * @param target the file into which to save the stream
     */
    public static void storeToFile( InputStream in, File target )
            throws IOException 
    {
        storeToFile(in, target, new byte[BUFFER_SIZE]);
    }
    
    /**
     * Store contents of an InputStream <em>e.g.</em> parameter file input or 
     * an embedded resource, out to the given file.
     *
     * @param in stream which we open and completely read
     * @param target the file into which to save the stream
     * @param buf reusable buffer
     */
    public static void storeToFile( InputStream in, File target, byte[] buf )
            throws IOException 
            {
        
        if ( buf == null || buf.length == 0 )
            throw new IllegalArgumentException( "buffer cannot be null or zero-sized" );
        
        OutputStream out = new FileOutputStream( target );
        try {
            int read = 0;
            
            while( (read = in.read( buf )) != -1 )
                out.write( buf, 0, read );
    
            
        } finally {
            out.close();
        }
    }
    
    /**
     * Store contents of an InputStream out to the given file but with a maximum number of bytes
     *
     * @param in stream which we open and read up to length bytes
     * @param target the file into which to save the stream
     * @param length how many bytes at most to read
     */
    public static void storeToFile( InputStream in, File target, long length )
            throws IOException 
    {
        storeToFile(in, target, new byte[BUFFER_SIZE], length);
    }
    

    /**
     * Store contents of an Reader out to the given file but with a maximum number of characters
     *
     * @param in reader which we open and completely read up to length characters
     * @param target the file into which to save the stream
     * @param length how many characters at most to read
     */
    public static void storeToFile( Reader in, File target, long length )
            throws IOException 
    {
        storeToFile(in, target, new char[BUFFER_SIZE], length);
    }
    
    /**
     * Store contents of an Reader out to the given file but with a maximum number of characters
     *
     * @param in reader which we open and completely read up to length characters
     * @param target the file into which to save the stream
     * @param length how many characters at most to read
     */
    public static void storeToFile( Reader in, File target, char[] buf, long length )
            throws IOException 
            {
        
        if ( buf == null || buf.length == 0 )
            throw new IllegalArgumentException( "buffer cannot be null or zero-sized" );
        
        // The output is always UTF-8, whatever the platform default charset is.
        Writer out = new OutputStreamWriter( new FileOutputStream( target ), "UTF-8" );
        try {
            int read = 0;
            long sofar = 0;
            
            // Unlike the unlimited variants, exactly length characters are required. A shorter
            // reader raises an IOException after part of the file has been written.
            while( sofar < length ) {

                // buf.length may be less than space in the stream for reading
                read = in.read( buf, 0, Math.min( buf.length, (int) (length - sofar) ) );
                
                if( read == -1 )
                    throw new IOException( "End of stream before length" );

                out.write( buf, 0, read );
                sofar += read;
            }
            
        } finally {
            close(out);
        }
    }

    /**
     * Store contents of an InputStream <em>e.g.</em> parameter file input or 
     * an embedded resource, out to the given file but with a maximum number of bytes
     *
     * @param in stream which we open and completely read
     * @param target the file into which to save the stream
     * @param length how many bytes to read maximum
     * @param buf reuseable buffer
     */
    public static void storeToFile( InputStream in, File target, byte[] buf, long length )
            throws IOException 
            {
        
        if ( buf == null || buf.length == 0 )
            throw new IllegalArgumentException( "buffer cannot be null or zero-sized" );
        
        OutputStream out = new FileOutputStream( target );
        try {
            int read = 0;
            long sofar = 0;
            
            // Exactly length bytes are required. A shorter stream raises an IOException after part
            // of the file has been written.
            while( sofar < length ) {

                // buf.length may be less than space in the stream for reading
                read = in.read( buf, 0, Math.min( buf.length, (int) (length - sofar) ) );
                
                if( read == -1 )
                    throw new IOException( "End of stream before length" );

                out.write( buf, 0, read );
                sofar += read;
            }
            
        } finally {
            close(out);
        }
    }

    /**
     * Write a string to the given file
     * 
     * @param buf string which might be null or empty
     * @param target the file into which to save the string
     */
    public static void storeToFile( String buf, File target ) throws IOException {

        // PrintWriter uses the platform default charset. A null string is written as the text
        // "null".
        PrintWriter out = new PrintWriter( target );
        try {
            out.print( buf );
        } finally {
            out.close();
        }
    }
    
    /**
     * Copy a file.
     *
     * @param src source file
     * @param targetFile target file for the copy
     */
    public static void copyFile ( File src, File targetFile )
            throws IOException 
    {
        // Only existence is checked. A directory as src fails later when it is opened for reading.
        if( src == null || !src.exists() )
            throw new IOException( "Source file for copy does not exist" );
        
        FileOutputStream out = null;
        try {
            out = new FileOutputStream( targetFile );
            streamOut( src, out );
            
        } finally {
            close(out);
        }
    }
    
    /**
     * Copy a directory.
     *
     * @param src source directory
     * @param dest target directory for the copy
     * @throws IOException if there were problems copying
     */
    public static void copyDir ( final File src, final File dest )
        throws IOException 
    {
        if( src == null || !src.exists() )
            throw new IOException( "Source dir for copy does not exist" );
        if( ! src.isDirectory() )
            throw new IOException( "Source dir for copy is not a directory" );
        // dest is created if missing, including any missing parents.
        if( ! dest.exists() ) 
            dest.mkdirs();

        else if( ! dest.isDirectory() )
            throw new IOException( "Dest dir for copy is not a directory" );

        final List errors = new ArrayList();
        
        // listFiles is used to drive the copy. Its filter's return value is not used for anything
        // else.
        src.listFiles( new FileFilter() {
            public boolean accept(File pathname) {
                
                // After the first failure the remaining entries are skipped, and that first error
                // is rethrown below.
                if( ! errors.isEmpty() )
                    return false;
                
                try {
                    if( pathname.isDirectory() )
                        copyDir( pathname, new File( dest, pathname.getName() ) );
                    else
                        copyFile( pathname, new File( dest, pathname.getName() ) );
                } catch (IOException ex) {
                    errors.add( ex );
                }
                return true;
            }} 
            );
        
        if( ! errors.isEmpty() ) {
            // Just going to throw the first if there were more than one
            throw (IOException)errors.get( 0 );
        }
    }
    
    /**
     * Stream the given source file out to the target
     *
     * @param source file which we open and read
     * @param target file to save the stream into
     * @return bytes written
     */
    public static long streamOut( File source, File target )
            throws IOException 
    {
        return streamOut(source, target, false);
    }
    
    /**
     * Stream the given source file out to the target
     *
     * @param source file which we open and read
     * @param target file to save the stream into
     * @param append True means append to output else overwrite
     * @return bytes written
     */
    public static long streamOut( File source, File target, boolean append )
            throws IOException 
    {
        FileOutputStream out = new FileOutputStream( target, append );
        try {
            return streamOut( source, out, new byte[BUFFER_SIZE] );
        } finally {
            close(out);
        }
    }

    /**
     * Stream the given source file out to the target
     *
     * @param source file which we open and read
     * @param target out stream to save the file contents in
     * @return bytes written
     */
    public static long streamOut( File source, OutputStream target )
            throws IOException 
            {
        return streamOut( source, target, new byte[BUFFER_SIZE] );
    }

    /**
     * Stream the given source file out to the target
     *
     * @param source file which we open and read
     * @param target out stream to save the file contents in
     * @return bytes written
     */
    public static long streamOut( File source, OutputStream target, byte[] buf )
            throws IOException 
            {
        
        InputStream in = new FileInputStream( source );
        try {
            return streamOut( in, target, buf );
        } finally {
            in.close();
        }
    }

    /**
     * Stream the given input stream out to the target
     *
     * @param source given input stream
     * @param target file to save the stream into
     * @return bytes written
     */
    public static long streamOut( InputStream source, File target )
            throws IOException 
    {
        FileOutputStream out = new FileOutputStream( target );
        try {
            return streamOut( source, out, new byte[BUFFER_SIZE] );
        } finally {
            close(out);
        }
    }
    
    /**
     * Stream the given input stream out to the target out stream
     *
     * @param source input stream
     * @param target out stream to save the input stream into
     * @return bytes written
     */
    public static long streamOut( InputStream source, OutputStream target, byte[] buf )
            throws IOException 
    {

        if ( buf == null || buf.length == 0 )
            throw new IllegalArgumentException( "buffer cannot be null or zero-sized" );

        long total = 0L;
        int read = 0;

        // The whole source is copied, up to its end of stream.
        while( (read = source.read( buf )) != -1 ) {
            target.write( buf, 0, read );
            total += read;
        }

        // The target is flushed but never closed. Both streams stay owned by the caller.
        target.flush();

        return total;
    }


    /**
     * Stream the given reader out to the target writer
     *
     * @param source reader
     * @param target writer to save the reader contents into
     * @return chars written
     */
    public static long streamOut( Reader source, Writer target )
            throws IOException {
        // This overload uses a fixed 4096-character buffer rather than the configured size, with
        // no limit.
        return streamOut( source, target, new char[4096], -1 );
    }

    /**
     * Stream the given reader out to the target writer
     *
     * @param source reader
     * @param target writer to save the reader contents into
     * @param buf reusable buffer of memory
     * @param requested maximum chars to stream, negative for no limit
     * @return chars written
     */
    public static long streamOut(Reader source, Writer target, char[] buf, long requested)
            throws IOException {

        if (buf == null || buf.length == 0)
            throw new IllegalArgumentException("buffer cannot be null or zero-sized");

        long total = 0L;
        int read = 0;

        // needed never exceeds what is left of the limit. For example, requested 10000 with a 4096
        // buffer reads 4096, 4096 and then 1808. needed then becomes 0, the next read returns 0
        // and the loop ends. requested 0 reads nothing.
        int needed = requested < 0 ? buf.length : (int) Math.min(buf.length, requested - total);

        // The loop ends on any non-positive read, so a reader that returns 0 also stops the copy.
        while ((read = source.read(buf, 0, needed)) > 0) {

            target.write(buf, 0, read);
            total += read;

            needed = requested < 0 ? buf.length : (int) Math.min(buf.length, requested - total);
        }

        target.flush();

        return total;
    }

    /**
     * Close quietly i.e. catching errors
     */
    public static void close(OutputStream s) {

        // Failures are logged and swallowed so this can run in finally blocks without masking an
        // earlier exception.
        if ( s != null ) try {
            s.close();
        } catch (IOException ex) {
            LOG.warn("Close failed", ex);
        }
    }

    /**
     * Close quietly i.e. catching errors
     */
    public static void close(InputStream s) {
        
        if ( s != null ) try {
            s.close();
        } catch (IOException ex) {
            LOG.warn("Close failed", ex);
        }
    }

    /**
     * Close quietly i.e. catching errors
     */
    public static void close(Writer s) {

        if ( s != null ) try {
            s.close();
        } catch (IOException ex) {
            LOG.warn("Close failed", ex);
        }
    }

    /**
     * Close quietly i.e. catching errors
     */
    public static void close(Reader s) {
        if ( s != null ) try {
            s.close();
        } catch (IOException ex) {
            LOG.warn("Close failed", ex);
        }
    }

    /**
     * Read up to maxBytes into memory and return it.
     *
     * @param input
     * @param maxBytes
     * @return
     * @throws IOException
     */
    public static byte[] readPartial(File input, int maxBytes) throws IOException {
        int needed = maxBytes;
        FileInputStream is = new FileInputStream(input);
        ByteArrayOutputStream os = new ByteArrayOutputStream(maxBytes);
        try {
            byte[] buf = new byte[4096];
            int read = 0;
            // The result may be shorter than maxBytes if the file ends first.
            while (needed > 0 && (read = is.read(buf, 0, Math.min(buf.length, needed))) != -1) {
                os.write(buf, 0, read);
                needed -= read;
            }
        } finally {
            close(is);
        }

        return os.toByteArray();
    }

    /**
     * Read the file into memory and return it.
     * 
     * @return buffer or null if max size excedded
     */
    public static byte[] readIntoMemory(File file, int maxSize, int initialSize) throws IOException {

        FileInputStream inputStream = new FileInputStream(file);
        try {           
            return readIntoMemory(inputStream, maxSize, initialSize);
        } finally {
            close(inputStream);
        }
    }

    
    /**
     * Read the contents of an InputStream into memory and return it. If more
     * than maxSize bytes are read then null is returned.
     * 
     * @param maxSize maximum bytes allowed to be consumed (-1 means no limit)
     * @param initialSize initial size of buffer
     *
     * @return buffer or null if max size excedded
     */
    public static byte[] readIntoMemory(InputStream inputStream, int maxSize, int initialSize) throws IOException {
        
        byte[] read = new byte[BUFFER_SIZE];
        byte[] result = new byte[initialSize];
        
        // read is never null here, so this only trips when the configured buffer size is zero.
        if ( read == null || read.length == 0 )
            throw new IllegalArgumentException( "buffer cannot be null or zero-sized" );
        
        int consumedByteCount = 0;
        int bytesRead = 0;
        while ((bytesRead = inputStream.read(read, 0, BUFFER_SIZE)) != -1) {
     
            // Grow only when this chunk would overflow. The step is at least initialSize, or the
            // chunk size if larger. For example, initialSize 1000 and a 4096-byte read grow 1000
            // to 5096. An initialSize of 0 still works, because the step is then the chunk size.
            if( consumedByteCount + bytesRead > result.length ) {
                // Grow result by at least the amount read
                byte[] grown = new byte[ result.length + Math.max(initialSize, bytesRead) ];
                System.arraycopy(result, 0, grown, 0, 
                                 result.length);
                result = grown;
            }
            
            System.arraycopy(read, 0, result, consumedByteCount, bytesRead);
             
            consumedByteCount += bytesRead;
            
            // Stop as soon as the limit is exceeded
            if( maxSize > -1 && consumedByteCount > maxSize )
                return null;
        }
        // Trim the spare capacity so the array length equals the bytes read. For example, 1500
        // bytes read into a 5096 array give a 1500-byte result.
        if( result.length != consumedByteCount ) {
            byte[] truncated = new byte[consumedByteCount];
            System.arraycopy(result, 0, truncated, 0, truncated.length);
            result = truncated;
        }
         
        return result;
    }
    
    /**
     * Converts a relative path to a more canonical absolute path using pure string operations
     * 
     */
    public static String relativePathToAbsolute(String relativePath) {
        
        // Paths without any '.' cannot contain "." or ".." segments, so they are returned
        // unchanged.
        if( relativePath == null || relativePath.indexOf(".") == -1 )
            return relativePath;
        
        String[] fragments = relativePath.split("/");
        
        ArrayList keep = new ArrayList();
        
        // ".." drops the last kept fragment, or is ignored when there is none. For example,
        // "a/b/../c/./d" leaves keep = [a, c, d], and "../x" leaves [x].
        for( int i = 0; i < fragments.length; i++ ) {
            if( fragments[i].equals("..") ) {
                if( keep.size() > 0 )
                    keep.remove( keep.size() - 1);
            } else if( fragments[i].equals(".") ) {
                // ignore
            } else
                keep.add( fragments[i] );
        }
        
        TextBuffer result = new TextBuffer(100);
        
        for( Iterator i = keep.iterator(); i.hasNext(); ) {
            result.append( (String)i.next() );
            if( i.hasNext() )
                result.append( '/' );
        }
        return result.toString();
    }
    
    /**
     * <p> 
     * Add a single entry to the given zip file, reading the content from the given file.
     * If the entry already exists then its content is replaced.
     * </p>
     * 
     */
    public static void addToZip(File src, String name, File zip) throws IOException {
        
        FileInputStream s = null;
        try {
            // Here src is the archive being updated, and the new entry's content is read from the
            // file passed as zip.
            s = new FileInputStream(zip);
            addToZip(src, name, s);
        } finally {
            FileUtilities.close(s);
        }
    }
     
    /**
     * <p> 
     * Add a single entry to the given zip file.
     * If the entry already exists then its content is replaced.
     * </p>
     * 
     * @param src the existing zip file
     * @param name name of new entry 
     * @param content the content of the new entry
     */
    public static void addToZip(File src, String name, InputStream content) throws IOException {
        
        // The archive is first copied aside and then rewritten in place from that copy. src is
        // both read (via the copy) and overwritten.
        File working = createTempFile("dmfu", "atzip");
        boolean done = false;
        
        ZipInputStream zin = null;
        ZipOutputStream zos = null;
        try {
            copyFile(src, working);

            zin = new ZipInputStream(new FileInputStream(working));
            zos = new ZipOutputStream(new FileOutputStream(src));
            
            ZipEntry entry;
            boolean found = false;
            
            byte[] buf = new byte[BUFFER_SIZE];

            while ( (entry = zin.getNextEntry() ) != null ) {
                
                // Each entry is rebuilt from its name only, so other metadata of the original
                // entry is not carried over.
                zos.putNextEntry( new ZipEntry( entry.getName() ) );                
                if ( name.equals( entry.getName() ) ) {
                    // Replacing entry with new content. Note that we don't bother getting
                    //   the source entry is this case.
                    streamOut( content, zos, buf );
                    // content is drained by the first matching entry. Any later entry with the
                    // same name finds it empty.
                    found = true;
                } else {
                    streamOut( zin, zos, buf );
                }
            }

            // If no entry had the name, the new entry is appended at the end of the archive.
            if( !found ) {
                zos.putNextEntry( new ZipEntry( name ) );                
                streamOut( content, zos, buf );
            }
            done = true;
        } finally {
            FileUtilities.close(zin);
            FileUtilities.close(zos);
            // src was already rewritten in part, so put the original archive back
            if ( !done && zos != null )
                copyFile(working, src);
            FileUtilities.delete(working);
        }
    }
    
    /**
     * <p> 
     * Extracts the first entry with the given name from the given zip file
     * into the target file.
     * </p>
     * 
     * @return true if the entry was found
     */
    public static boolean extractFromZip(File zip, String name, File target) throws IOException {
        
        ZipInputStream zin = null;
        
        boolean found = false;
        
        try {
            zin = new ZipInputStream(new FileInputStream(zip));
            
            ZipEntry entry;
            while ( ( entry = zin.getNextEntry() ) != null ) {
                if ( name.equals( entry.getName() ) ) {
                    // Only the first entry with the name is extracted, even if the archive holds
                    // duplicates.
                    streamOut(zin, target);
                    found = true;
                    break;
                } 
            }
        } finally {
            FileUtilities.close(zin);
        }
        return found;
    }

    /**
     * Extract the first entry in a zip file with the given name out to the
     * given stream.
     * NOTE: this method will NOT close the given output stream
     *
     * @param zip zip file
     * @param name name of the entry that should exist in the zip
     * @param out to write the extracted entry
     * @return true if the entry was found
     */
    public static boolean extractFromZip(File zip, String name, OutputStream out) throws IOException {

        ZipInputStream zin = null;

        boolean found = false;

        try {
            zin = new ZipInputStream(new FileInputStream(zip));

            ZipEntry entry;
            byte[] buf = new byte[BUFFER_SIZE];
            while ( ( entry = zin.getNextEntry() ) != null ) {
                if ( name.equals( entry.getName() ) ) {
                    // streamOut flushes out but does not close it. The caller keeps ownership of
                    // the stream.
                    streamOut( zin, out, buf );
                    found = true;
                    break;
                }
            }
        } finally {
            FileUtilities.close(zin);
        }
        return found;
    }

    /**
     * Extract all the pieces specified by the entryNames and write out to the
     * files correspondingly named.
     *
     * @param zip zip file
     * @param entryNames names of the entry that should exist in the zip
     * @param writeEntriesTo where to stream the extraction
     * @return the number of entries extracted
     */
    public static int extractFromZip(File zip, List<String> entryNames, List<File> writeEntriesTo) throws IOException {

        // The two lists are paired by position: entryNames.get(i) is written to
        // writeEntriesTo.get(i).
        if (entryNames.size() != writeEntriesTo.size() )
            throw new IllegalArgumentException( "entryNames must be same size as writeToFiles" );

        int result = 0;

        ZipInputStream zin = null;
        try {
            zin = new ZipInputStream(new FileInputStream(zip));

            ZipEntry entry;
            while ( ( entry = zin.getNextEntry() ) != null ) {
                int matched = -1;
                // The first list position with a matching name wins. A name listed twice only ever
                // writes its first target.
                for( int i = 0; i < entryNames.size(); i++ )
                    if( entryNames.get(i).equals( entry.getName() )) {
                        matched = i;
                        break;
                    }

                if( matched != - 1 ) {
                    // This closes only the target file, not zin, so the scan continues with the
                    // next entry. A repeated entry name in the archive overwrites the same target
                    // and is counted again.
                    streamOut(zin, writeEntriesTo.get(matched));
                    result++;
                }
            }
        } finally {
            FileUtilities.close(zin);
        }
        return result;
    }
    
    /**
     * <p> 
     * This helper method updates the given zip file by letting the given entry processor
     * decide whether to replace the content of the entry or to skip it. So if you don't do
     * anything in this method, the new zip will be a replica.
     * </p>
     */   
    public static void updateZip(File zip, ZipEntryProcessor p) throws IOException {
        
        File working = createTempFile("dmfu", "zep");
        boolean done = false;
        
        ZipInputStream zin = null;
        ZipOutputStream zos = null;
        try {
            // As in addToZip, the original is copied aside and zip is rewritten from the copy.
            copyFile(zip, working);

            zin = new ZipInputStream(new FileInputStream(working));
            zos = new ZipOutputStream(new FileOutputStream(zip));
            
            ZipEntry entry;
            byte[] buf = new byte[BUFFER_SIZE];

            while ( (entry = zin.getNextEntry() ) != null ) {
                
                // The processor sees each entry before it is rewritten. Its action decides whether
                // replacementStream or the original entry content is written.
                ZipEntryProcessor.ProcessResult processed = p.process( entry, zin );
                try { 
                    zos.putNextEntry( new ZipEntry( entry.getName() ) );                
                    
                    if ( ZipEntryProcessor.ProcessResult.ResultAction.UPDATE.equals( processed.action ) ) {
                        // Replacing entry with new content.
                        streamOut( processed.replacementStream, zos, buf );
                    } else {
                        // Default copy
                        streamOut( zin, zos, buf );
                    }
                } finally {
                    // cleanup runs even if writing the entry fails, so the processor can release
                    // what it opened for replacement.
                    if ( processed.cleanup != null )
                        processed.cleanup.run();
                }
            }
            done = true;
        } finally {
            FileUtilities.close(zin);
            FileUtilities.close(zos);
            // zip was already rewritten in part, so put the original archive back
            if ( !done && zos != null )
                copyFile(working, zip);
            FileUtilities.delete(working);
        }
    }

    /**
     * <p>
     * This helper method lets the given entry processor peruse the contents of
     * the given zip file. It will not make any changes to the content of the
     * zip file.
     * </p>
     */
    public static void scanZip(File zip, ZipEntryProcessor p) throws IOException {

        ZipInputStream zin = null;
        try {
            zin = new ZipInputStream(new FileInputStream(zip));

            ZipEntry entry;
            while ( (entry = zin.getNextEntry() ) != null ) {

                ZipEntryProcessor.ProcessResult processed = p.process( entry, zin );
                // The processor's action is ignored here. Only its cleanup is honoured, so the
                // archive is never changed.
                if ( processed.cleanup != null )
                    processed.cleanup.run();
            }
        } finally {
            FileUtilities.close(zin);
        }
    }

    /**
     * Get the list of zip entries. if the zipfile passed was null then null is returned.
     */
    public static String[] getZipEntries(File zip) throws IOException {

        String[] result = null;

        if ( zip != null ) {
            List entries = new ArrayList();

            ZipInputStream zin = new ZipInputStream(new FileInputStream(zip));
            try {
                ZipEntry entry;
                while ( (entry = zin.getNextEntry() ) != null ) {
                    entries.add ( entry.getName() );
                }
            } finally {
                FileUtilities.close(zin);
            }
            // An empty archive gives an empty array. Null is returned only for a null file.
            result = new String[entries.size()];
            entries.toArray(result);
        }

        return result;
    }
    
    /**
     * This class provides clean-up-on-finalize behaviour
     */
    public static class FileCleanupOnFinalize extends File {
        public FileCleanupOnFinalize( String pathname ) {
            super( pathname );
        }
        
        public FileCleanupOnFinalize( File cleanOnFinalize ) {
            this( cleanOnFinalize.getPath() );
        }
        
        /**
         * Deletion happens only when the garbage collector finalizes this object, at no fixed time
         * and possibly never.
         */
        protected void finalize() throws Throwable {
            super.finalize();
            // A missing file is left alone. File.delete will not remove a non-empty directory,
            // which is logged as not cleaned up.
            if ( !exists() )
                return;
            if (!FileUtilities.delete( this ) ) {
                if (LOG.isDebugEnabled())
                    LOG.debug("COULD NOT CLEANUP (DELETE) " + getPath());
            } else {
                if (LOG.isDebugEnabled())
                    LOG.debug("Cleaned up self " + getPath());
            }
        }
    };

    /** 
     * Extract a file name extension from an existing filename.
     * 
     * @param filename the filename to find the non-path portion of.
     * @return the filename extension that should be used to name the 
     *  file.
     */
    public static String getFilenameExtension( String filename ) {

        String ext = "";
        
        if( StringUtilities.isEmpty(filename) )
            return ext;

        // Take whatever follows the last dot
        int i = filename.lastIndexOf('.');

        // Everything after the last dot is returned. "archive.tar.gz" gives "gz", and "name."
        // gives "".
        if( i < 0 )
            return ext;

        ext = filename.substring(i + 1);
        return ext;
    }

    /**
     * Determine whether the file is a MS-Docx (.docx) file format.
     * 
     * @param file to check for format, cannot be <code>null</code>.
     * @return true if the file is readable and its content is docx.
     */
    public static boolean isDocxFormat( File file ) throws IOException {
        boolean result = false;
        
        // An unreadable file gives false without opening it.
        if ( file.canRead() ) {
            InputStream stream = new FileInputStream( file );
            try {
                
                result = isDocxFormat( stream );
                
            } finally {
                FileUtilities.close( stream );
            }
        }
        
        return result;
    }
    public static boolean isDocxFormat(InputStream is)  throws IOException {

        return MimeUtilities.isDocxFormat(is);
    }
    /**
     * Determine whether the file is a OpenOffice.org Writer (.odt) file 
     * format.
     * 
     * @param file to check for format, cannot be <code>null</code>.
     * @return true if the file is readable and its content is odt.
     */
    public static boolean isOdtFormat( File file ) throws IOException {
        boolean result = false;
        
        // An unreadable file gives false without opening it.
        if ( file.canRead() ) {
            InputStream stream = new FileInputStream( file );
            try {
                
                result = isOdtFormat( stream );
                
            } finally {
                FileUtilities.close( stream );
            }
        }
        
        return result;
    }
    public static boolean isOdtFormat(InputStream is)  throws IOException {

        return MimeUtilities.isOdtFormat(is);
    }
    

    /**
     * Convert a file to BASE64.
     */
    public static void toBase64(File source, File target) throws IOException {
        FileInputStream s = null;
        FileOutputStream os = null;
        try {
            s = new FileInputStream(source);
            os = new FileOutputStream(target);
            toBase64(s, os);
        } finally {
            FileUtilities.close(s);
            FileUtilities.close(os);
        }
    }

    /**
     * Fill buf from in until it is full or the stream ends, returning the bytes read.
     */
    private static int readChunk(InputStream in, byte[] buf) throws IOException {
        int total = 0;
        int n;
        while (total < buf.length && (n = in.read(buf, total, buf.length - total)) != -1)
            total += n;
        return total;
    }

    /**
     * Write a BASE64 form of the content read from source to sink.
     */
    public static void toBase64(InputStream source, OutputStream sink) throws IOException {
        
        // 3072 is a multiple of 3, so every full chunk encodes to exactly 4096 Base64 characters
        // with no padding. The chunks then join into one valid Base64 text, and only the final
        // tail can carry '=' padding.
        final int MAX_READ = 3*1024;
        BufferedInputStream sourceStream = new BufferedInputStream(source, MAX_READ);
        try {
            byte[] fromSource = new byte[MAX_READ];
            int read = 0;
            int offset = 0;
            
            // Only a read that fills the whole chunk is encoded in this loop. A shorter chunk comes
            // only at the end of the stream and is handled as the tail below.
            while( (read = readChunk(sourceStream, fromSource)) == MAX_READ ) {
                sink.write(Base64Helper.toBase64(fromSource).getBytes());
            }
            if ( read > 0 ) {
                // Some bytes unconverted
                byte[] tail = new byte[read];
                System.arraycopy(fromSource, 0, tail, offset, read);
                sink.write(Base64Helper.toBase64(tail).getBytes());
            } 
            
        } finally {
            // This closes the caller's source stream through its buffered wrapper, but the sink is
            // left open and unflushed for the caller.
            FileUtilities.close(sourceStream);
        }
    }

    
    
    /**
     * <p>
     * Strips a UTF-8 byte-order-mark from the start of the file if present.
     * </p>
     *
     * @param f the file to check
     * @return true if the BOM was found and actually stripped from the file.
     */
    public static boolean stripByteOrderMark(File f ) throws IOException {

        // Files under 2 bytes are skipped outright. A 2-byte file gets a short read below and is
        // left unchanged.
        if(f.length() < 2 )
            return false;

        byte[] buf = new byte[8192];
        byte[] byteOrderMarkBytes = new String( "\uFEFF" ).getBytes( "UTF-8" );

        // BOM bytes come from encoding U+FEFF as UTF-8, which gives the standard three-byte
        // sequence.
        boolean needToStrip = false;

        InputStream in = null;
        OutputStream out = null;
        File naked = null;
        try {
            in = new FileInputStream( f );

            // This read consumes the leading bytes. When they match, the copy loop below starts
            // just past the BOM.
            int startBytesRead = in.read( buf, 0, byteOrderMarkBytes.length );
            if( startBytesRead == byteOrderMarkBytes.length ) {
                needToStrip = true;
                for( int i = 0; i < byteOrderMarkBytes.length; i++ ) {
                    if( buf[i] != byteOrderMarkBytes[i] ) {
                        needToStrip = false;
                        break;
                    }
                }
            }

            // No BOM, nothing to do
            if( ! needToStrip )
                return false;

            // Stream to a resulting file.
            naked = createTempFile("dm_", "bom");

            out = new FileOutputStream( naked );
            int read = 0;
            // BOM will be gone :-)
            while( (read = in.read(buf)) != -1 ) {
                out.write( buf, 0, read );
            }
            return true;

        } finally {
            // Both streams are closed before f is overwritten, so the original is no longer held
            // open by this method when it is replaced.
            FileUtilities.close(in);
            FileUtilities.close(out);

            // naked is set only after a BOM was confirmed. The rewrite of f therefore happens only
            // in the stripping case.
            if( naked != null ) {
                copyFile( naked, f );
                delete( naked );
            }
        }

    }

    /**
     * Determine whether the file is an RTF (.rtf) file format.
     *
     * @param file to check for format, cannot be <code>null</code>.
     * @return true if the file is RTF.
     */
    public static boolean isRtfFormat( File file ) throws IOException {
        return MimeUtilities.isRtfFormat(file);
    }

    /**
     * Return the parent path (same rules as File conventions) and seeing as string mangling is being used
     */
    public static String getParentPath(String p) {

        String parentPath = "";

        if (p != null) {

            int ix = p.length() - 1;

            char c;
            // Cycle backwards over the slashes
            while (ix >= 0 && ((c = p.charAt(ix)) == '/' || c == '\\')) {
                ix--;
            }

            // Find the preceding slash
            while (ix >= 0 && ((c = p.charAt(ix)) != '/' && c != '\\')) {
                ix--;
            }

            // The separator is kept in the result, so "a\b" gives "a\". A name with no separator,
            // or with only a leading one such as "/a", gives "".
            if (ix > 0)
                parentPath = p.substring(0, ix + 1);
        }
        return parentPath;
    }

    /**
     * Each of the characters '.', '/' and '\' may also appear percent-encoded, in either hex case.
     */
    static final String[] URL_VARIANTS_DOT = new String[]{".", "%2e", "%2E"};
    static final String[] URL_VARIANTS_SLASH = new String[]{"/", "%2f", "%2F"};
    static final String[] URL_VARIANTS_BACKSLASH = new String[]{"\\", "%5c", "%5C" };

    static Set<String> UNACCEPTABLE_PATH_SNIPPETS = new HashSet<>();

    static {
        // Each three-character pattern expands to 3 x 3 x 3 = 27 spellings, such as "%2e./" or
        // "..%2F", giving 81 snippets in all.
        UNACCEPTABLE_PATH_SNIPPETS.addAll( getEncodedVariants( "../" ) );
        UNACCEPTABLE_PATH_SNIPPETS.addAll( getEncodedVariants( "..\\" ) );
        UNACCEPTABLE_PATH_SNIPPETS.addAll( getEncodedVariants( ".//" ) );
    }

    /**
     * Checks for "../" and combinations thereof including URL and %xx encoding.
     *
     * @param path a path from an untrusted source (may not work well with actual
     *             URL string)
     * @return whether check found a bad snippet
     */

    public static boolean includesRelativePathSnippet(String path) {

        boolean result = false;

        for( String s : UNACCEPTABLE_PATH_SNIPPETS ) {
            // Matching is a plain substring test, so encodings other than the listed forms are not
            // caught. A null path never matches.
            if ( path != null && path.indexOf( s ) != -1 ) {
                result = true;
                break;
            }
        }

        return result;
    }

    private static List<String> getEncodedVariants(String s) {

        List<String> result = null;

        if ( s != null && !s.isEmpty() ) {

            result = new ArrayList<>();

            String[] firstChar = getEncodingVariants( s.charAt( 0 ) );

            for( String e : firstChar ) {
                if( s.length() == 1 )
                    result.add( e );
                else {
                    // Each variant of the first character is combined with every variant of the
                    // rest. For example, "./" yields 3 x 3 = 9 strings. Null or empty input
                    // returns null, so only non-empty strings may be passed.
                    for( String tailVariations : getEncodedVariants( s.substring( 1 ) ) ) {
                        result.add( e + tailVariations );
                    }
                }
            }
        }

        return result;
    }

    private static String[] getEncodingVariants(char c) {
        if( c == '.' )
            return URL_VARIANTS_DOT;
        if( c == '/' )
            return URL_VARIANTS_SLASH;
        if( c == '\\' )
            return URL_VARIANTS_BACKSLASH;

        return new String[] { String.valueOf( c ) };
    }

};
