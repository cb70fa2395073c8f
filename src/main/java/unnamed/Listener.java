/*
 * Callback for a boolean toggle and an index selection.
 */
package unnamed;

public interface Listener {
    void onToggle(boolean enabled);
    void onSelect(int index);
}
