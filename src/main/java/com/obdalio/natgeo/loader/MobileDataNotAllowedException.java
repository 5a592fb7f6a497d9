/*
 * IOException that reports a load refused because mobile data is not allowed.
 */
package com.obdalio.natgeo.loader;

import java.io.IOException;

class MobileDataNotAllowedException extends IOException {
    MobileDataNotAllowedException() {
        super("No mobile data is allowed");
    }
}
