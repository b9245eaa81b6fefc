/*
 * Stand-in for the IntelliJ Platform: the project tree. It shows the VFS as cached and does not
 * follow the disk by itself; updateFromRoot rebuilds it, loading directories not loaded yet.
 */
package com.intellij.ide.projectView.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class AbstractProjectViewPane {

    private final Project myProject;
    private final JTree myTree = new JTree(new DefaultMutableTreeNode());

    AbstractProjectViewPane(Project project) {
        myProject = project;
    }

    public JTree getTree() {
        return myTree;
    }

    /** On the EDT: rebuilds the whole tree and expands it. */
    public void updateFromRoot(boolean restoreExpandedPaths) {
        VirtualFile root = LocalFileSystem.getInstance().findFileByPath(myProject.getBasePath());
        myTree.setModel(new DefaultTreeModel(root == null ? new DefaultMutableTreeNode(myProject.getName()) : node(root)));
        for (int i = 0; i < myTree.getRowCount(); i++) myTree.expandRow(i);
    }

    private static DefaultMutableTreeNode node(VirtualFile file) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(file.getName());
        for (VirtualFile child : file.getChildren()) node.add(node(child));
        return node;
    }
}
