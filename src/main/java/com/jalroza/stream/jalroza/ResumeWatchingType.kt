/*
 * Jackson type token for deserializing ResumeWatching entries through generic readers.
 */
package com.jalroza.stream.jalroza

import com.fasterxml.jackson.core.type.TypeReference
import com.jalroza.stream.utils.downloader.DownloadObjects

class ResumeWatchingType : TypeReference<DownloadObjects.ResumeWatching>()
