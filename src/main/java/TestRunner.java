import java.io.InputStream;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

public final class TestRunner extends Thread {
    
    public String newline = "\n";
    public Vector results = null;
    public TextBundle strings;
    /**
     * Replaced in getSystemProperties by the microedition.platform property, which is null if the
     * device does not define it.
     */
    public String platform = "n";
    private Display display;
    /**
     * This field and the ones below are filled by getScreenDetails and read only there.
     */
    private boolean isColor;
    private int numColors;
    private boolean doubleBuffered;
    private boolean pointerEvents;
    private boolean pointerMotionEvents;
    private int canvasWidth;
    private int canvasHeight;
    public Calibrator calibrator;
    public Form resultsForm = null;
    public boolean fullTest;
    
    
    public TestRunner(Display display, Calibrator calibrator, boolean fullTest) {
    	this.fullTest = fullTest;
    	this.calibrator = calibrator;
    	this.display = display;
		
    	// Create vector to hold the results
		results = new Vector();
		
		// Setup TextBundle to hold strings
        try {
			// If loading fails, strings stays null; getScreenDetails and getInputLimits then throw
			// and run leaves their records out.
			strings = TextBundle.forCode("en");
		} catch (Exception e) {	}
    }

    
	public final void run() {
		
		try {
		    // Runs before the form exists so platform is set early; the form must exist before the
		    // classes probe, because getClassesInfo writes errors to it.
		    results.addElement(getSystemProperties() + newline);
		    logStatus("getSystemProps() ok");
		} catch (Exception e) { }
		
		resultsForm = new Form("Testing...");
		resultsForm.append("System Properties\n");
		
		display.setCurrent(resultsForm);
		
		// Only the optimised test checks the class list.
		if (fullTest) {
			resultsForm.append("Classes\n");
			try {
			    results.addElement(getClassesInfo() + newline);
			    logStatus("midp basics ok");
			} catch (Exception e) {
			    resultsForm.append("err2:" + e.getMessage());
			}
		}
		
		// Check and store if Bluetooth is supported
		resultsForm.append("Bluetooth\n");
		try {
		    results.addElement(getBluetoothInfo() + newline);
		    logStatus("getBluetoothAvailable() ok");
		} catch (Exception e) {}
			
		// Get the file connection properties
		resultsForm.append("File Properties\n");
		try {
		    results.addElement(getFilePropertiesInfo() + newline);
		    logStatus("getFileProps() ok");
		} catch (Exception e) {}

		resultsForm.append("Player Types\n");

		// Get player type info
		try {
		    results.addElement(getPlayerTypes() + newline);
		    logStatus("supportedContent() ok");
		} catch (Exception e) {}
		
		resultsForm.append("Memory\n");
		try {
		    results.addElement(getMemoryInfo() + newline);
		    logStatus("Mem() ok");
		} catch (Exception e) {}
		
		resultsForm.append("3D\n");
		try {
		    results.addElement(get3DInfo() + newline);
		    logStatus("get3DAvailable() ok");
		} catch (Exception e) { }
		
		resultsForm.append("Limits\n");
		try {
		    results.addElement(getInputLimits() + newline);
		    logStatus("getInputLimits() ok");
		} catch (Exception e) {}

		resultsForm.append("RMS Speed (20 secs max)\n");
		try {
		    // The RMS and SPEED records carry fixed text but keep their place in the record order.
		    results.addElement("RMS|" + "\u001e" + "Not implemented." + newline);
		    logStatus("getRecordStoreSpeed() ok");
		} catch (Exception e) {}
		
		resultsForm.append("Performance (20 secs max)\n");
		try {
			String speed = "SPEED|" + "\u001e" + "Not implemented.";
		    results.addElement(speed + newline);
		    logStatus(speed);
		} catch (Exception e) {}
		
		resultsForm.append("Protocols\n");
		try {
		    results.addElement(getProtocolsInfo() + newline);
		    logStatus("getProts() ok");
		} catch (Exception e) {}
		
		resultsForm.append("Screen Details\n");
		try {
		    results.addElement(getScreenDetails() + newline);
		    logStatus("getScreenDetails() ok");
		} catch (Exception e) {}
		
		// pausable ends true unless pauseApp or resumeRequest throws; this record has no trailing
		// newline, unlike the others.
		boolean pausable = false;
		
		// begin pause code for pausable midlet check
		try {
			calibrator.pauseApp();
			calibrator.resumeRequest();
			pausable=true;
		} catch (Exception e) {
			e.printStackTrace();
		}

	    results.addElement("PAUSABLE|Pausable=" + pausable);
	    
		Form modForm = new Form("Basic Results");

	    // Print out results
	    String oResults = results.toString();
	    // Vector.toString gives "[rec1, rec2, ...]"; the first record is the system properties one
	    // and ends in a newline, so cutting at the first newline keeps just that record with a
	    // leading '['.
	    oResults = oResults.substring(0,oResults.indexOf("\n"));
	    
	    String oResultTextLine = "";
	    
	    int lineCount = 0;
	    
	    for (int oLoop=0; oLoop<oResults.length(); oLoop++) {
	    	char oChar = oResults.charAt(oLoop);
	    	oResultTextLine = oResultTextLine + oChar;
	    	if (oChar == ((char)30)){
	    		// The first piece is the header plus separator, e.g. "[SYSTEM PROPERTIES~1.6|",
	    		// whose '[' and '|' become spaces.
	    		if (lineCount == 0) {
	    			oResultTextLine = oResultTextLine.replace(',',' ');
	    			oResultTextLine = oResultTextLine.replace('[',' ');
	    			oResultTextLine = oResultTextLine.replace('|',' ');
	    		}
	    		modForm.append(oResultTextLine+"\n");
	    		oResultTextLine = "";
	    		lineCount = lineCount + 1;
	    	}
	    }
	    modForm.append("\nTo view all stats, click Add Notes >");
	    
       	//Create the add notes command
    	calibrator.backCommand = new Command("Back", Command.BACK, 0);
    	calibrator.addNotesCommand = new Command("Add Notes", Command.SCREEN, 0);
		modForm.addCommand(calibrator.backCommand);
		modForm.addCommand(calibrator.addNotesCommand);
		modForm.setCommandListener(calibrator);		

	    // Encode the results; the returned value is not kept
		ResultEncoder.encode(results.toString());
		
		// Display the results of the basic test
		display.setCurrent(modForm);
		
	}
	
	
    private void logStatus(String message) {
		System.out.println(message);
    }
    

    /**
     * Reads "/classes<version>.txt" byte by byte, one class name per line, and appends '1' or '0'
     * per name in file order, depending on whether Class.forName finds it. For a file
     * "java.lang.String\r\nno.Such\n" the record ends "10"; a last line without '\n' is never
     * tested. Bytes are cast straight to char, so names must be single-byte text.
     */
    private String getClassesInfo() throws Exception {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("CLASSES|\u001e");
		InputStream is = null;
		String className = "";
		try {
		    is = getClass().getResourceAsStream(
			    "/classes" + Calibrator.version + ".txt");
		    if (is != null) {
				int i = 0;
				
				while ((i = is.read()) != -1) {
				    if (i == '\n') {
						className = className.replace('\r',
							' ');
						className = className.trim();
						try {
						    Class.forName(className);
						    stringBuffer.append("1");
						} catch (ClassNotFoundException e) {
						    stringBuffer.append("0");
						}
						className = "";
				    } else {
						className += (char) i + "";
				    }
				}
				is.close();
		    } else {
		    	resultsForm.append("bullshite");
		    }
		} catch (Exception e) {
			// Errors go to the form, and whatever digits were gathered are still returned.
			resultsForm.append("err:" + e.getMessage());
		}
		return stringBuffer.toString();
    }

    /**
     * Catching Throwable means any failure of the class lookup marks Bluetooth as absent and
     * leaves the property list out.
     */
    private static String getBluetoothInfo() {
		String info = "JAVABLUETOOTH|";
		try {
		    Class.forName("javax.bluetooth.LocalDevice");
		    info += "\u001eJavaBluetooth=1";
	
		    String[] bluePropertiesArray = new String[] {
			    "bluetooth.api.version",
	
			    "bluetooth.l2cap.receiveMTU.max",
			    "bluetooth.connected.devices.max",
			    "bluetooth.connected.inquiry",
			    "bluetooth.connected.page",
			    "bluetooth.connected.inquiry.scan",
			    "bluetooth.connected.page.scan",
			    "bluetooth.master.switch",
			    "bluetooth.sd.trans.max",
			    "bluetooth.sd.attr.retrievable.max" };
	
		    for (int i = 0; i < bluePropertiesArray.length; i++) {
			try {
				// Each property is added as name=value, or as name=exception message if the lookup
				// throws.
				info += "\u001e" + bluePropertiesArray[i] + "=" + LocalDevice.getProperty(bluePropertiesArray[i]);
			} catch (Exception e) {
			    // getProperty failed, continue
			    info += "\u001e" + bluePropertiesArray[i] + "=" + e.getMessage();
			}
		    }
	
		} catch (Throwable e) {
		    info += "\u001eJavaBluetooth=0";
		}
	
		return info;
    }

    private static String get3DInfo() {
		String info = "JAVA3D|";
		try {
		    Class.forName("javax.microedition.m3g.Graphics3D");
		    info += "\u001eJ3D=1";
		} catch (Throwable e) {
		    info += "\u001eJ3D=0";
		}
		return info;
    }

    private String getSystemProperties() {
		
		// The header carries the app version after '~', e.g. "SYSTEM PROPERTIES~1.6|".
		String info = "SYSTEM PROPERTIES~"+ Calibrator.version+"|";
		
		platform = System.getProperty("microedition.platform");
	
		String[] systemPropertiesArray = new String[] {
	
		    "microedition.platform",
		    "microedition.encoding",
		    "microedition.configuration",
		    "microedition.profiles",
		    "microedition.locale",
	
		    "microedition.io.file.FileConnection.version",
		    "file.separator",
	
		    "microedition.pim.version",
		    "microedition.commports",
		    "microedition.hostname",
		    "microedition.platform",
		    "microedition.smartcardslots",
		    "microedition.location.version",
		    "microedition.global.version",
		    "microedition.sip.version",
		    "microedition.m3g.version",
		    "microedition.jtwi.version",
		    "microedition.chapi.version",
		    "wireless.messaging.sms.smsc",
		    "wireless.messaging.mms.mmsc",
		    "supports.video.capture",
		    "supports.audio.capture",
		    "supports.recording",
		    "audio.encodings",
		    "video.encodings",
		    "video.snapshot.encodings",
		    "streamable.contents",
		    "supports.mixing",
		    "microedition.media.version",
		    "device.model",
		    "software.version" };
	
		for (int i = 0; i < systemPropertiesArray.length; i++) {
		    try {
		    	// An undefined property prints as "name=null"; a failing lookup gives the
		    	// exception message and a trailing comma.
		    	info += "\u001e" + systemPropertiesArray[i] + "=" + System.getProperty(systemPropertiesArray[i]);
		    } catch (Exception e) {
				// System property failed, continue
		    	info += "\u001e" + systemPropertiesArray[i] + "=" + e.getMessage() + ",";
		    }
		}
		
		return info;
    }

    private static String getFilePropertiesInfo() {
		String info = "FILE CONNECTION|";
	
		String[] fileProtoPropertyArray = new String[] {
	
		    "fileconn.dir.photos", "fileconn.dir.videos",
		    "fileconn.dir.tones", "fileconn.dir.memorycard",
		    "fileconn.dir.private", "fileconn.dir.photos.name",
		    "fileconn.dir.videos.name", "fileconn.dir.tones.name",
		    "fileconn.dir.memorycard.name", "file.separator" };
	
		for (int i = 0; i < fileProtoPropertyArray.length; i++) {
		    try {
		    	info += 
			    "\u001e"
				    + fileProtoPropertyArray[i]
				    + "="
				    + System
					    .getProperty(fileProtoPropertyArray[i]);
		    } catch (Exception e) {
				// System property failed, continue.
		    	info += "\u001e"
				    + fileProtoPropertyArray[i] + "="
				    + e.getMessage() + ",";
		    }
		}
	
		return info;
    }

    private static String getProtocolsInfo() {
		String info = "PROTOCOLS|" + "\u001eNot used";
	
		String[] protoArray = new String[] { "file", "http", "https",
			"datagram", "socket", "rtp", "rtsp", "comm", "btspp", "sms",
			"mms", "ssl", "btl2cap", "tcpobex", "btgoep", "irdaobex",
			"cbs", "capture", "phone", "location", "ftp", "udp", "screen" };
	
		for (int i = 0; i < protoArray.length; i++) {
	
		    // Each scheme is tried as "<scheme>://localhost"; success records "=1" and closes the
		    // connection, failure records the exception message. If close itself throws, the
		    // scheme gets both entries.
		    String connstr = protoArray[i] + "://localhost";
	
		    try {
			Connection conn = Connector.open(connstr);
				info += "\u001e" + protoArray[i] + "=1";
				
				conn.close();
			}
		    catch (Exception e) {
				info += "\u001e" + protoArray[i] + "="
					+ e.getMessage() + "";
		    }
		}
	
		return info;
    }

    private static String getPlayerTypes() {
		String info = "SUPPORTED PLAYER FILE TYPES|";
		String connstr = "";
	
		String[] protoArray = new String[] { "file", "http", "https",
			"datagram", "socket", "rtp", "rtsp", "comm", "btspp", "sms",
			"mms", "ssl", "btl2cap", "tcpobex", "btgoep", "irdaobex",
			"cbs", "capture", "phone", "ftp", "udp", "mms", "screen" };
	
		for (int i = 0; i < protoArray.length; i++) {
		    connstr = protoArray[i];
	
		    try {
				// Lists the content types playable over that protocol, one field each, e.g.
				// "http=audio/x-wav"; an empty array adds nothing for that protocol.
				String[] playerFormats = Manager.getSupportedContentTypes(connstr);
				for (int j = 0; j < playerFormats.length; j++) {
				    info += "\u001e" + connstr + "=" + playerFormats[j];
				}
		    } catch (Exception e) {
		    	info += "\u001e" + connstr + "=" + e.getMessage();
		    }
		}
	
		return info;
    }

    private String getScreenDetails() {
		// Create an empty canvas.
		ScreenProbe canvas = new ScreenProbe();
    	
		// Get the font info
    	Font systemFont = Font.getDefaultFont();
    	// Baseline position and height of the default font, in pixels.
    	String baseLinePosition = systemFont.getBaselinePosition() + "";
    	String fontHeight = systemFont.getHeight() + "";
    	
    	// Backlight flashing is not tested
    	String fb = "false";
    	
    	// Alpha levels are not tested
    	String nal = "unknown";
    	
    	// Vibration is not tested
    	String vibrate = "false";
    	
		isColor = display.isColor();
		// Labels come from numbered TextBundle entries: 13 and 16 to 20 introduce each value, and
		// 14 and 15 render the booleans.
		String yes = strings.getEntry(14);
		String no = strings.getEntry(15);
		numColors = display.numColors();
		canvasWidth = canvas.getWidth();
		canvasHeight = canvas.getHeight();
		doubleBuffered = canvas.isDoubleBuffered();
		pointerEvents = canvas.hasPointerEvents();
		pointerMotionEvents = canvas.hasPointerMotionEvents();
	
		String scr;
		
		scr = "SCREEN, FLASHLIGHT, VIBRATE|" + "\u001e" 
			+ strings.getEntry(13) + isColor + strings.getEntry(16)
			+ numColors + strings.getEntry(17) + canvasWidth + "x" + canvasHeight 
			+ strings.getEntry(18) + (doubleBuffered ? yes : no)
			+ strings.getEntry(19) + (pointerEvents ? yes : no)
			+ strings.getEntry(20) + (pointerMotionEvents ? yes : no)
		    + "" + '\u001e' + "font.getBaselinePosition()="+ baseLinePosition + "" + '\u001e' 
		    + "font.getHeight()="+ fontHeight + "" + '\u001e'
		    + "display.flashBacklight()=" + fb + "" + '\u001e'
		    + "display.numAlphaLevels()=" + nal + "" + '\u001e'
		    + "display.vibrate()=" + vibrate;
	
		scr = scr.replace(':', '=');
		scr = scr.replace('\n', '\u001e');
	
		return scr;
    }

    private String getInputLimits() {
		// Asks for 51200 characters; a widget that caps the size reports the capped maximum,
		// otherwise entry 46 is reported.
		int fullTextSize = 50 * 1024;
		String no = strings.getEntry(46);
	
		TextBox textBox = new TextBox("", null, fullTextSize, TextField.ANY);
		int maxsize1 = textBox.getMaxSize();
		String ms1;
		// For example, a device that caps TextBox at 5000 gives ms1 "5000".
		if ((fullTextSize - maxsize1) != 0) {
		    ms1 = String.valueOf(maxsize1);
		} else {
		    ms1 = no;
		}
	
		TextField textfield = new TextField("", null, fullTextSize, TextField.ANY);
		int maxsize2 = textfield.getMaxSize();
		String ms2;
		if ((fullTextSize - maxsize2) != 0) {
		    ms2 = String.valueOf(maxsize2);
		} else {
		    ms2 = no;
		}
	
		RecordStore record_store = null;
		String msp = "unknown"; 
	
		try {
		    // open the RMS record store
		    record_store = RecordStore.openRecordStore("notes", true);	
		    int size_available = record_store.getSizeAvailable();
		    msp  = size_available + "";
		}
		catch (Exception e) {
			// Size stays unknown - continue.
		}

		String scrlim = "INPUT LIMITS|" + "\u001e"
			+ strings.getEntry(44) + ms1
			+ strings.getEntry(45) + ms2
			+ "\nRMS Capacity (bytes): "	+ msp;
	
		// Same normalisation as in getScreenDetails, so "RMS Capacity (bytes): 1024" becomes its
		// own field "RMS Capacity (bytes)= 1024".
		scrlim = scrlim.replace(':', '=');
		scrlim = scrlim.replace('\n', '\u001e');
	
		return scrlim;
    }

    private static String getMemoryInfo() {
    	// Both figures are bytes as the runtime reports them at this moment, so free memory
    	// differs from run to run.
    	return "SYSTEM MEMORY|" + "\u001e" 
			+ "total=" + Runtime.getRuntime().totalMemory() + '\u001e' 
			+ "free=" + Runtime.getRuntime().freeMemory();	
    }

}
