/*
 * Callbacks through which Tasker reports the start of a refresh, its progress as a percentage, and
 * the list of results.
 */
package fr.seldator.ebanking.other;

import fr.seldator.ebanking.beans.AResult;

import java.util.List;

public interface TaskListener {

    public void onTaskStarted();

    public void onTaskProgress(Integer progress);

    public void onTaskFinished(List<AResult> result);

}
