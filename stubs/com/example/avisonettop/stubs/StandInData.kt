// Stand-in for the site's PHP API (data/api/ApiService.kt): the records it keeps in memory.
package com.example.avisonettop.stubs

class User(
    val id: Int, var name: String, var lastName: String, var email: String, var password: String,
    var twoFactor: Boolean = false, var phoneCode: String = "+56", var phone: String = "", var address: String = "",
    var description: String = "", var userType: String = "person", var location: List<Int?> = listOf(null, null, null, null),
    var image: String? = null, val trustedDevices: MutableSet<String> = mutableSetOf()
) {
    val fullName get() = "$name $lastName".trim()
}

class Session(val id: String, var userId: Int? = null, var pendingUserId: Int? = null, var code: String? = null)

class Media(val id: Int, val url: String)

class AdRecord(
    val id: Int, val owner: Int, var title: String, var description: String, var price: String, var category: Int,
    var location: List<Int?>, var features: List<String> = emptyList(), var places: List<String> = emptyList(),
    val images: MutableList<Media> = mutableListOf(), val videos: MutableList<Media> = mutableListOf(), val createdAt: String
)

class Block(val id: Int, val blocker: Int, val blocked: Int, val reason: String?, val createdAt: String)

class ChatThreadRecord(val id: Int, val adId: Int, val buyer: Int, val owner: Int, val title: String)

class ChatMessageRecord(val id: Int, val threadId: Int, val sender: Int, val type: String, val text: String?, val mediaUrl: String?, val createdAt: String)

class GuestThread(val id: Int, val adId: Int, val name: String, val email: String, val phone: String, val rut: String)

class GuestMessage(val id: Int, val threadId: Int, val sender: String, val text: String, val createdAt: String)

class Post(
    val id: Int, val owner: Int, var title: String, var slug: String, var excerpt: String, var content: String, var status: String,
    val images: MutableList<String> = mutableListOf(), val pinned: Int = 0, val createdAt: String
)

class Comment(val id: Int, val postId: Int, val userId: Int, val parentId: Int?, val text: String, val createdAt: String)

class Order(val id: Int, val userId: Int, val adId: Int, val serviceId: Int, var status: String = "pending", var gateway: String? = null)

/** One place, with the level above it (0 for countries). */
class Place(val id: Int, val parent: Int, val name: String)
