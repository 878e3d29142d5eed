package com.fenmevan.frigatecctv.models

/**
 * cameraName is a var but still part of equals and hashCode, so renaming a stored instance changes
 * its hash.
 */
data class RvCamerasModel(
    var cameraName:String,
    val inputLink:String,
    val path:String,
    val viewType:Int
){
    /**
     * Omits path and viewType, so two models that differ only there print identically.
     */
    override fun toString(): String {
        return "Camera Name = $cameraName InputLink = $inputLink"
    }
}
