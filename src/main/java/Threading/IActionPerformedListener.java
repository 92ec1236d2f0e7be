/*
 * Callback that receives the progress of a running action.
 */
package Threading;

public interface IActionPerformedListener {

    void ActionPerformed(int progress);
}
