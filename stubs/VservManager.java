/*
 * Stand-in for the Vserv ad SDK, which no package registry serves. It shows no ad: the start
 * screen hands straight on to the MIDlet and the end screen ends it.
 */
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {

    private final MIDlet midlet;

    public VservManager(MIDlet midlet, Hashtable config) {
        this.midlet = midlet;
    }

    public void showAtStart() {
        MazeRaceApp app = (MazeRaceApp) midlet;
        app.constructorMainApp();
        app.startMainApp();
    }

    public void showAtEnd() {
        midlet.notifyDestroyed();
    }
}
