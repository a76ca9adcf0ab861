package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.types.number.IMTypeATNM;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Herpa für Studie (also .herpa-File)
 * 
 * Optional werden zuerst die Thumbnails geschrieben; danach (ggf. hinter dem
 * DEF deflatet) die Objekte nacheinander.
 * 
 * <b>T</b>                 Anzahl, dann je Thumbnail Namenlänge, Name, Länge, Daten
 * <b>R</b>                 PbR
 * <b>F</b>                 restliche Files
 * <b>P</b>                 Mammo-SRs
 * <b>a</b>, <b>p</b>       Attachments (SC, PDF)
 */
public class Herpa
{
	String				m_study;
	Collection<String>	m_objects;
	boolean				m_addThumbnails;
    boolean             m_includePbR;
    boolean             m_includeMammoSR;
    boolean             m_separateAttachments;
    File                m_blPbrFile;
    File                m_blCoercionFile;
    File                m_blTempDir;
	OutputStream		m_outputStream;
	
	boolean isFileIncluded( String fname )
	{
		// A null object list means no filter, so every file name is accepted.
		return m_objects == null ? true : m_objects.contains(fname);
	}
	/**
     * Umrechnung einer Zahl in einen String von nBytes Bytes in Little Endian Byte-Darstellung;
     * es wird immer eine feste Breite von nBytes benutzt -> falls eine kleinere Zahl
     * in mehr Bytes in little endian steht, wird der String darauf extended (mit 0-Bytes)
     */ 
    static byte[] numberToLittleEndian( long iNumber, int nBytes) {

        // Bytes are written low byte first, and bytes beyond nBytes are dropped. For example, 258
        // with nBytes 4 gives 02 01 00 00. The shift keeps the sign, so -1 gives all 0xFF bytes.
        byte[] bytes = new byte[nBytes]; 

        for (int i = 0;i < bytes.length; i++) {
            bytes[i] =  ( byte ) (( iNumber & 0xFF ));
            iNumber >>= 8;
        }
        return bytes;
    }
    static byte[] shortToLittleEndian( short number )
    {
        return numberToLittleEndian( number, 2 );
    }
    static byte[] intToLittleEndian( int number )
    {
        return numberToLittleEndian( number, 4 );
    }
	
    /**
     * create herpa
     * @param objects Wenn null, werden alle Objekte eingefügt.
     */
	public Herpa( String study, Collection<String> objects, boolean addThumbnails)
	{
		m_study = study;
		m_objects = objects;
		m_addThumbnails = addThumbnails;
        m_includePbR = true;
        m_includeMammoSR = true;
        m_separateAttachments = true;
        m_outputStream = null;
        m_blPbrFile = null;
        m_blCoercionFile = null;
        m_blTempDir = null;
	}
	public Herpa( String study, boolean addThumbnails )
	{
		this(study, null, addThumbnails );
	}
	
    /**
     * If this is used, files written afterwards are converted with the given
     * PbR and coercion files inside a temporary directory.
     * @param pbrFile 
     * @param coercionFile
     */
    public void applyChangesFrom( File pbrFile, File coercionFile )
    {
        m_blPbrFile = pbrFile;
        m_blCoercionFile = coercionFile;
        if (m_blPbrFile != null || m_blCoercionFile != null)
        {
            // The name combines the millisecond time and a counter, so two calls within the same
            // millisecond still get different directories.
            m_blTempDir = new File(IMEnv.getEnv("TMP") + "/blueline." + 
                    System.currentTimeMillis() + "." + Helper.getCounter());
            m_blTempDir.mkdir();
        }
    }
    /**
     * Removes the temporary directory created by applyChangesFrom, if any.
     */
    public void cleanupTempDir()
    {
        if (m_blTempDir != null && m_blTempDir.exists())
            Helper.removeDirectoryRecursively(m_blTempDir.getAbsolutePath());
    }
    /**
     * Can only be used to restrict a herpa to certain viewer versions,
     * it will not make the viewer process your version string.
     */
    public void setViewerVersion( String versionString )
    {
        if ( versionString != null )
        {
            m_includePbR = versionString.compareTo("05.00.01.05") > 0;
            m_includeMammoSR = m_includePbR;
        
            m_separateAttachments = versionString.compareTo("07.00.00.00") > 0;
        }
        else
        {
            // Without a version string, PbR, mammo SRs and separate attachment blocks are all left
            // out.
            m_includePbR = false;
            m_includeMammoSR = false;
            m_separateAttachments = false;
        }
    }
	public void writeTo( OutputStream os, boolean deflate) throws IOException, SQLException
	{
		ResultSet rs;
		PreparedStatement ps = null;
		Deflater def = null;
		
		try
		{
			m_outputStream = os;
			StringBuilder builder = new StringBuilder(256);
			builder.append("SELECT FNAME, NOOFFRAMES FROM ").append( 
					IMEnvBase. getEnv("OBJECTTBL" )).append(" WHERE STYIUID=?").
						append(" AND IROWS<>0 AND ICOLUMNS<>0");
			// thumbnails
			if ( m_addThumbnails )
			{
				ps = IMEnv.getDB().prepareStatement(builder.toString());
				ps.setString(1, m_study);
				rs = ps.executeQuery();
				// The thumbnail section is always written uncompressed, before any "DEF" marker.
				os.write('T');
				int total = 0;
				// first, get the total number of thumbnails
				while ( rs.next())
				{
					String fname = rs.getString("FNAME");
					if ( !isFileIncluded(fname) )
						continue;
					total += rs.getInt("NOOFFRAMES");
				}
				// This is a second pass over the same rows. It must apply the same filter as the
				// counting pass, or the count written next would not match the entries.
				rs.beforeFirst();
				// then, file by file
				os.write( Herpa.shortToLittleEndian( (short)total ));
				while ( rs.next())
				{
					String fname = rs.getString("FNAME");
					if ( !isFileIncluded(fname) )
						continue;
					int n = rs.getInt("NOOFFRAMES");
					for(int i=1; i<=n; i++)
					{
						String thumbnailID = m_study + "/" + fname + "_" + Integer.toString(i) 
							+ ".128x128t.cw1"; 
						// This is the byte length of the encoded name, not its character count.
						os.write( Herpa.intToLittleEndian( thumbnailID.getBytes().length ));
						os.write( thumbnailID.getBytes() );
						String thumbnailFile;
	                    try {
	                        Frame thumbFrame = new Frame( thumbnailID );
						thumbnailFile = thumbFrame.getImageFileName();
	                        thumbFrame.checkAndCreateImage();
	                    } catch ( Throwable e )
	                    {
	                        // Any failure while resolving or creating a thumbnail ends writeTo with an
	                        // IOException. Nothing after this name is written, including the closing
	                        // zero and all later blocks.
	                        throw new IOException( "Thumbnail " + thumbnailID + " could not be created", e );
	                    }
						// write the file length, the first two 0 bytes (magic), and the file
						File f = new File( thumbnailFile );
						if ( f.exists())
						{
							// The length counts the two leading zero bytes. For example, a 1000-byte
							// file is written with length 1002.
							os.write( Herpa.intToLittleEndian( (int)f.length() + 2 ));
							os.write( Herpa.shortToLittleEndian( (short)0 ));
							try ( FileInputStream ifs = new FileInputStream( thumbnailFile ))
							{
								int offset = 0;
								byte buffer[] = new byte[ 64*1024 ];
								while ( -1 != ( offset = ifs.read( buffer )))
									os.write( buffer, 0, offset );
							}
						}
						else
							os.write( intToLittleEndian( 0 ));					
					}
				}
				ps.close();
				// A zero length after the last entry closes the thumbnail section.
				os.write( intToLittleEndian( 0 ));
			}


			DeflaterOutputStream dos = null;
			if ( deflate )
			{
				os.write("DEF".getBytes());
				// Once this is set, writeFileToStream writes through the deflater. The "DEF" marker
				// before it stays uncompressed.
				m_outputStream = dos = new DeflaterOutputStream( os, def = new Deflater(), 1024*1024);
			}
		
			// PbR
			if ( m_includePbR)
			{
				// hole die PbR-ImageObject (wenn sie eine gibt)
				ps = IMEnv.getDB().prepareStatement("SELECT FNAME FROM Dcobject WHERE STYIUID=?" +
						" AND SOPCLUID='" + IMEnvBase.getEnv("PBREPORT_SOPCLASS") + "'");
				ps.setString(1, m_study);
				rs = ps.executeQuery();
				// Falls es eine PbR gibt, machen wir daraus einen Block der Form
				// Blocktyp, Blocknamelänge, Blockname, Blocklänge, Block
				if ( rs.next())
				{
					String fname = rs.getString("FNAME");
					String objectname = m_study + "/" + fname;
					File f =
						new File( RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study) + "/" + fname );
					if ( f.exists())
						writeFileToStream('R', objectname, f);
				}		
				ps.close();
			}
        
 
	        // This is appended to the thumbnail query, so 'F' also covers only objects with nonzero
	        // rows and columns. With separation on, attachments go only into the 'a' and 'p' blocks.
	        if ( m_separateAttachments )
	            builder.append(" AND NOT ").append(IMTypeATNM.isAttachmentClause()); 
        
	        ps = IMEnv.getDB().prepareStatement( builder.toString());
	        ps.setString(1, m_study);
	        rs = ps.executeQuery();
	        writeProcessedFilesFromResult('F', rs, m_study);
	        ps.close();

	        if ( m_includeMammoSR )
	        {
	            String query = "SELECT FNAME from Dcobject where ( SOPCLUID='1.2.840.10008.5.1.4.1.1.11.1' OR " +
	                    "SOPCLUID='1.2.840.10008.5.1.4.1.1.88.50' ) AND STYIUID=?";
	            ps = IMEnv.getDB().prepareStatement(query);
	            ps.setString(1, m_study);
	            rs = ps.executeQuery();
	            writeProcessedFilesFromResult('P', rs, m_study);            
	            ps.close();
	        }
	        if ( m_separateAttachments )
	        {
	            String query = "SELECT FNAME from " + IMEnvBase.getEnv( "OBJECTTBL" ) + " where " + 
	                " STYIUID=? AND " + IMTypeATNM.isSCAttachmentClause(); 
	            ps = IMEnv.getDB().prepareStatement( query );
	            ps.setString(1, m_study);
	            rs = ps.executeQuery();
	            writeProcessedFilesFromResult('a', rs, m_study);            
	            ps.close();
            
	            query = "SELECT FNAME from " + IMEnvBase.getEnv( "OBJECTTBL" ) + " where " + 
	            " STYIUID=? AND " + IMTypeATNM.isPDFAttachmentClause(); 
	            ps = IMEnv.getDB().prepareStatement( query );
	            ps.setString(1, m_study);
	            rs = ps.executeQuery();
	            writeProcessedFilesFromResult('p', rs, m_study);            
	            ps.close();
	        }
	        // finish() flushes the deflated data without closing os, so the caller still owns the
	        // stream.
	        if ( dos != null )
	            dos.finish();
		}
		finally
		{
			if ( ps != null )
				ps.close();
			if ( def != null )
				def.end();
		}
	}
	void writeFileToStream( char type, String objectname, File f ) throws IOException
	{
		// Block layout: type byte, 4-byte name length, name, 4-byte data length, data.
		m_outputStream.write(type);
        m_outputStream.write(intToLittleEndian(objectname.getBytes().length));
        m_outputStream.write(objectname.getBytes());   
        FileInputStream ifs = null;
        if ( m_blTempDir != null )
        {
            File newf = new File(m_blTempDir, f.getName());
            Vector<String> cmdargs = new Vector<String>();
            cmdargs.add(IMEnvBase.getEnv("UTILS_HOME") + "/bin/convert");
            // PbR files themselves are converted without the PbR option.
            if ( m_blPbrFile != null && !f.getName().startsWith("PbR."))
            {
                cmdargs.add("--pbr-file");
                cmdargs.add(m_blPbrFile.getAbsolutePath());
            }
            if ( m_blCoercionFile != null )
            {
                cmdargs.add("--coerce");
                cmdargs.add(m_blCoercionFile.getAbsolutePath());                
            }
            cmdargs.add(f.getAbsolutePath());
            cmdargs.add(newf.getAbsolutePath());
            if (Helper.runCommandEx(cmdargs.toArray( new String[cmdargs.size()]), null).getExitCode() == 0)
            {
                // The length written is that of the converted copy, not the source file.
                m_outputStream.write( intToLittleEndian( (int)newf.length()));
                ifs = new FileInputStream( newf );
            } else throw new FileNotFoundException("Could not apply changes to processed object");
        }
        else
        {
            m_outputStream.write( intToLittleEndian( (int)f.length()));
            ifs = new FileInputStream( f );
        }
        byte buffer[] = new byte[ 64*1024 ];
        int offset = 0;
        try
        {
            while ( -1 != ( offset = ifs.read( buffer )))
                m_outputStream.write( buffer, 0, offset );
        }
        finally
        {
            ifs.close();
        }
	}
	// type: Blocktyp ('F', 'P', 'a' oder 'p')
	void writeProcessedFilesFromResult(char type, ResultSet rs, String study) throws SQLException, IOException
	{
        while ( rs.next())
        {
            String fname = rs.getString("FNAME");
            if ( !isFileIncluded(fname) )
                continue;
            String objectname = study + "/" + fname;
            File f = new File( RepositoryHandler.getLocation(RepositoryHandler.PROCESSED, study) + "/" + fname );
            // A missing processed file is extracted first. If it is still missing afterwards, the
            // object is skipped silently.
            if ( !f.exists())
            {
                Vector<String> args = new Vector<String>();
                args.add( IMEnvBase.getEnv("CASES_HOME") + "/extract.sh" );
                args.add( study );
                args.add( fname );
                Helper.runCommand( args.toArray( new String[0] ), null );
            }
            if ( f.exists())
                writeFileToStream(type, objectname, f);
        }
    }
}
