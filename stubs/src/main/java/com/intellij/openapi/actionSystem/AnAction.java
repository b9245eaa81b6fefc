/* Stand-in for the IntelliJ Platform: a menu action. */
package com.intellij.openapi.actionSystem;

public abstract class AnAction {
    public abstract void actionPerformed(AnActionEvent e);
}
