/*
 * Posts a payload to a remote servlet on its own thread and shows progress and results on the
 * MIDlet's display. A record store named "db" marks that a post was made. If it opens without
 * being created, the thread only shows an already-posted notice. Otherwise it creates the store
 * with a timestamp, sends the payload with version and mobile headers, and collects the reply into
 * status. On failure it deletes the store so a later run can retry, then shows status with the
 * MIDlet's back command.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

/**
 * Worker that posts message in separate thread.
 */
public final class ResultPoster extends Thread {
	public String 	mobileId;
	public String  payload;
  public String  status  = "wait";
	public Calibrator  midlet;
	public boolean posted = false;

	// -\- ctor -\--------------------------------------------------------------
	public ResultPoster( String  thePayload, String  mobile, Calibrator  midlet ) {
		payload  = thePayload;
		mobileId = mobile;
		this.midlet = midlet;
	}

	// -\- overrides -\---------------------------------------------------------
	public final void run() {
		// Set only in the already-posted branch, so a rerun after that notice does nothing.
		if ( !posted ) {
			try {
				// an existing store means results were already posted
				RecordStore.openRecordStore( "db", false );
				Form f = new Form( "Posting Status" );
				f.append( "Thank you, you have already posted results. To see all results go to http://results.example/calibrator" );
				Display.getDisplay( this.midlet ).setCurrent( f );
				posted = true;
				return;
			} catch ( Exception rmsEx ) {
				System.out.println( rmsEx.getMessage() );
				try {
					// go on, record the posting time in RMS
                    RecordStore db = RecordStore.openRecordStore( "db", true );
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream( baos );
                    dos.writeUTF( new Date().getTime() + "" );
                    byte[] rc = baos.toByteArray();
                    db.addRecord( rc, 0, rc.length );
                    db.closeRecordStore();
				} catch ( Exception rmsEx2 ) {}

				Form f = new Form( "Posting..." );
				Display.getDisplay( midlet ).setCurrent( f );

				try {
					// The final true asks the connection to throw on timeouts, which lands in the
					// failure branch below.
					HttpConnection  hc = (HttpConnection)
							Connector.open( "http://posting.example:20005/servlet/Calibrator", Connector.READ_WRITE, true );
					hc.setRequestMethod( HttpConnection.POST );
					hc.setRequestProperty( "X-Calibrator-Version", Calibrator.version );
					hc.setRequestProperty( "Mobile", mobileId );

					DataOutputStream  dos = hc.openDataOutputStream();
					// writeUTF sends a two-byte length prefix before the modified UTF-8 text.
					dos.writeUTF( payload );

					InputStream is = hc.openInputStream();
					byte[] b = new byte[ 100 ];
					int len = 0;
					StringBuffer buff = new StringBuffer( 100 );
					buff.append( "Server message:\n" );
					// Appends the reply in chunks of up to 100 bytes until the stream ends.
					while ( (len = is.read( b )) != -1 ) {
						buff.append( new String( b, 0, len ) );
					}

					dos.close();
					is.close();
					status = buff.toString();
				} catch ( Exception  ex ) {
					status = "Problem with posting: " + ex.toString() + ". \n\nPlease try again shortly.";
					try {
						// Removing the marker lets the next run post again instead of showing the
						// already-posted notice.
						RecordStore.deleteRecordStore( "db" );
					} catch ( Exception e ) {}
				}

				Form result = new Form( "Posting Status" );
				result.append( status );
				result.addCommand( midlet.backCommand );
				result.setCommandListener( midlet );
				Display.getDisplay( midlet ).setCurrent( result );
			}
		}
	} // eof run()
} // eof class ResultPoster
