/**
 * URL form encoding of the UTF-8 bytes of a text: letters and digits
 * are kept, every other byte becomes %XX.
 */
public final class ResultEncoder {
	private static final String  hex = "0123456789ABCDEF";

	public static String encode( String  text ) {
		byte[]          bytes;

		try {
			bytes = text.getBytes( "UTF-8" );
		} catch ( java.io.UnsupportedEncodingException ex ) {
			bytes = text.getBytes();
		}
		// Capacity covers the worst case, where every byte becomes three characters.
		StringBuffer    res = new StringBuffer( bytes.length * 3 );
		for ( int i = 0; i < bytes.length; i++ ) {
			// Masking gives 0..255, so b >> 4 indexes hex; byte 0xC3 of é becomes %C3.
			int  b = bytes[ i ] & 0xff;
			if ( (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') ) {
				res.append( (char) b );
			} else {
				res.append( '%' ).append( hex.charAt( b >> 4 ) ).append( hex.charAt( b & 15 ) );
			}
		}
		return res.toString();
	}
} // eof class ResultEncoder
