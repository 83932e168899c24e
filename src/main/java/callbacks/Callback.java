/*
 * Declares the two outcomes of a call: an IOException failure, or a response.
 */
package callbacks;

import java.io.FileNotFoundException;
import java.io.IOException;

public interface Callback {

    public void onFailure(Call call, IOException e);

    public void onResponse(Call call, Response response) throws FileNotFoundException;
}
