/*
 * Callback pair that a task notifies before and after its request.
 */
package uk.co.beldanor.lib.activities.tasks;

import org.json.JSONObject;

public interface OnTaskExecutionListener {
	public void onTaskPreExecute();

	public void onTaskPostExecute(JSONObject response);
}
