/* Stand-in for the host API (ActiveObjects entity with an auto-increment ID): only what the plug-in calls. */
package net.java.ao;

public interface Entity extends RawEntity<Integer> {

    int getID();
}
