package com.tallarix.common.oglml.ogscript;

import java.io.File;

/**
 * Lets ogScript start a file upload to the device; stored in a context under the attribute
 * "OGScriptUploadHandler".
 */
public interface IUploadHandler
{
    /** Uploads the file, or asks the user for one when file is null. */
    void doFileUpload(File file);
}
