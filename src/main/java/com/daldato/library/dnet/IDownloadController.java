package com.daldato.library.dnet;

/**
 * A running GET, as returned by NetworkThreadHelper.commonGet.
 */
public interface IDownloadController {
}
