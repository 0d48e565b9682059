/*
 * Gives each OLE stream structure one way to serialise itself to bytes, with failures reported as
 * OLEException.
 */
package com.seltario.ole.extract;

import com.seltario.ole.OLEException;

import java.io.ByteArrayOutputStream;

/**
 * A structure of an OLE binary part that can be written back as the bytes of its stream.
 */
public interface OleSource {

	ByteArrayOutputStream encode() throws OLEException;
}
