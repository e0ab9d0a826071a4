/*
 * Contract for a host to supply the module action entries for a given module id.
 */
package mimeno.common;

import android.common.Guid;

import java.util.ArrayList;

public interface IAppHost {

    ArrayList<ProvideModuleAction> importModuleActionView(Guid moduleId);

}
