/**
 * Base class for all language bundles.
 */
public abstract class TextBundle {
	public final     String  entries[] = new String[131];

	public static TextBundle forCode( String  code ) throws Exception {
		TextBundle      res;

		try {
			// A null code or one shorter than two characters throws here and gets the fallback;
			// "de-DE" loads "Txtde".
			String          pack = code.substring( 0, 2 );

			res = (TextBundle) Class.forName( "Txt" + pack ).newInstance();
				// instantiate language bundle
		} catch ( Exception ex ) {
			// fall back to the default bundle
			res = (TextBundle) Class.forName( "EnglishStrings" ).newInstance();
		}

		return res;
	}

	/**
	 * id must lie in 0 to 130.
	 */
	public final String getEntry( int  id ) {
		return entries[ id ];
	}
} // eof class TextBundle
