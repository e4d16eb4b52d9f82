// Stand-in for Huawei OBS (com.obs.services.model.PutObjectResult): where the uploaded object lives.
package com.obs.services.model

class PutObjectResult(val bucketName: String, val objectKey: String, val objectUrl: String)
