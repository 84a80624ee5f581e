/*
 * Reads an HTTP response body fully into a String; UTF-8 is used only when the response's content
 * type names no charset.
 */
package dalnotec.eurobate;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class TextHelper {

	// Svaret fra serveren som tekst (UTF-8)
	public static String GetText(HttpResponse response) throws IOException {
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}
}
