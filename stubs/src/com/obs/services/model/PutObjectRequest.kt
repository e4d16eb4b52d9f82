// Stand-in for Huawei OBS (com.obs.services.model.PutObjectRequest): bucket, key and the file to upload.
package com.obs.services.model

import java.io.File

class PutObjectRequest(val bucketName: String, val objectKey: String, val file: File)
