/*
 * Adds nothing to HttpInvokeItem: no URL, method or parsing of its own.
 */
package mimeno.wishingwell.invokeitems;

import android.common.http.HttpInvokeItem;

public class GetWishTemplates extends HttpInvokeItem
{
}
