/*
 * Contract a grid adapter fulfils so a draggable grid can check, apply and lay out reordering of
 * items.
 */
package mimeno.taskforce.ui.view.dynamicgrid;

public interface DynamicGridAdapterInterface {
    boolean canReorder(int position);
    void reorderItems(int originalPosition, int newPosition);
    int getColumnCount();
}
