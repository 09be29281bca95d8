package com.caldaria.rivalpair

/*
UPDATE GUARANTEES:
• Same owner only: package name and signing certificate must match the installed app.
• The new build number must be higher than the installed one.
• A different key fails fast with a clear error.
*/
object UpdatePolicy {
    fun check(installedPackage:String,newPackage:String,oldVersion:Long,newVersion:Long,oldSigners:List<String>,newSigners:List<String>){
        require(installedPackage==newPackage){"This APK belongs to another app"}
        // Equal build numbers fail too, so reinstalling the same build is rejected.
        require(newVersion>oldVersion){"Updates must have a higher build number"}
        // Exactly one signer on each side is required, so multi-signer or rotated-key packages are
        // refused rather than partly matched.
        require(oldSigners.size==1&&newSigners.size==1&&oldSigners[0]==newSigners[0]){"Signing key differs. Use the migration flow for debug-to-release; never uninstall to bypass this check."}
    }
}
