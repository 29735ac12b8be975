// Small working replacement for Firebase Storage (see FirebaseStorage): the result of listAll.
package com.google.firebase.storage

class ListResult internal constructor(val items: List<StorageReference>, val prefixes: List<StorageReference>)
