/* Stand-in for the IntelliJ Platform: something with a lifetime that ends in dispose. */
package com.intellij.openapi;

public interface Disposable {
    void dispose();
}
