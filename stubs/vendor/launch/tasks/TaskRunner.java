/*
 * Stand-in for a vendor start-up library that no registry serves: DoodleCameraActivity.onCreate
 * calls this member, and it does nothing, so that onCreate runs.
 */
package vendor.launch.tasks;

public class TaskRunner {

    public static void start() {
    }
}
