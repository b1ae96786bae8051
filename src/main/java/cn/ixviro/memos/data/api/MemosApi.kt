/*
 * Declares the Retrofit endpoints of the Memos v1 HTTP API as suspend functions, with their
 * request and response bodies nested beside them. The paths have no leading slash, so they resolve
 * against the path of the base URL.
 */
package cn.ixviro.memos.data.api

import cn.ixviro.memos.data.model.Memo
import cn.ixviro.memos.data.model.User
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface MemosApi {
    @Multipart
    @POST("api/v1/resource/blob")
    suspend fun uploadResource(
        @Part file: MultipartBody.Part
    ): UploadResourceResponse

    /**
     * Results are paged by limit and offset, 20 and 0 by default; a null content is left out of
     * the query string.
     */
    @GET("api/v1/memo")
    suspend fun getMemos(
        @Query("creatorId") creatorId: Int,
        @Query("limit") limit: Int = 20,
        @Query("offset") offset: Int = 0,
        @Query("content") content: String? = null
    ): List<Memo>

    @POST("api/v1/memo")
    suspend fun createMemo(
        @Body body: CreateMemoRequest
    ): Memo

    @PATCH("api/v1/memo/{id}")
    suspend fun updateMemo(
        @Path("id") id: Int,
        @Body body: UpdateMemoRequest
    ): Memo

    @GET("api/v1/user")
    suspend fun getUsers(): List<User>

    // 密码登录 API
    @POST("api/v1/auth/signin")
    suspend fun signIn(
        @Body request: SignInRequest
    ): SignInResponse

    data class SignInRequest(
        val username: String,
        val password: String
    )

    data class SignInResponse(
        val id: Int?,
        val username: String?
    )

    /**
     * visibility defaults to PUBLIC when the caller gives none.
     */
    data class CreateMemoRequest(
        val creatorId: Int,
        val content: String,
        val visibility: String = "PUBLIC",
        val resourceIdList: List<Int>? = null
    )

    /**
     * Every field is optional, so a caller can set only what it changes, for example rowStatus
     * alone.
     */
    data class UpdateMemoRequest(
        val rowStatus: String? = null,
        val content: String? = null,
        val visibility: String? = null
    )

    data class UploadResourceResponse(
        val id: Int
    )
}
