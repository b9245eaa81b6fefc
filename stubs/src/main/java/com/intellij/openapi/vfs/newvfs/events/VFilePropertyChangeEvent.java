/* Stand-in for the IntelliJ Platform: a property of a file, such as its name, changed. */
package com.intellij.openapi.vfs.newvfs.events;

public class VFilePropertyChangeEvent extends VFileEvent {

    private final String myPropertyName;

    public VFilePropertyChangeEvent(String path, String propertyName) {
        super(path);
        myPropertyName = propertyName;
    }

    public String getPropertyName() {
        return myPropertyName;
    }
}
