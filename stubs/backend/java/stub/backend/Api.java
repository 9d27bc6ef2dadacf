/*
 * Stand-in for the app's REST backend, for the tests and the README's start: the endpoints. Each
 * method of the app's WSCallback is served by name under every base path (user, post, search,
 * notification, support); it reads and changes the in-memory Store and answers with the envelope
 * {"settings":{"status":1|0,"code":..,"message":..},"data":..} whose data keys are those of the
 * app's Gson models. Errors are non-2xx with status 0; 401 means a missing or unknown Bearer token.
 */
package stub.backend;

import stub.backend.BackendServer.Part;
import stub.backend.BackendServer.Req;
import stub.backend.Store.Comment;
import stub.backend.Store.Interest;
import stub.backend.Store.Notification;
import stub.backend.Store.Post;
import stub.backend.Store.User;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

final class Api {

    /** Items per page of every paged list; pages are numbered from 1. */
    static final int PER_PAGE = 10;
    /** Advertisements per home page (the app puts one before every third post). */
    static final int ADS_PER_PAGE = 3;
    static final String MEMBER = "Member", FOLLOWER = "Follower";
    static final String PUSH_FOLLOW = "Started Following", PUSH_LIKE = "Like Post", PUSH_NEW_POST = "New Post",
            PUSH_COMMENT = "Comment Post", PUSH_REPLY = "Comment Reply Post", PUSH_COMMENT_AD = "Comment Advertise";
    /** Methods the app calls without the Authorization header. */
    static final Set<String> PUBLIC = new HashSet<>(Arrays.asList(
            "register", "login", "social_login", "forgot_password", "cms", "get_interest", "faq", "walkthrough", "support"));

    static final class ApiException extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    interface Handler {
        Object handle(Req r) throws ApiException;
    }

    private final Store s;
    private final String base;
    private final Map<String, Handler> routes = new HashMap<>();

    Api(Store store, String baseUrl) {
        this.s = store;
        this.base = baseUrl;
        // user/
        routes.put("register", this::register);
        routes.put("login", this::login);
        routes.put("social_login", this::socialLogin);
        routes.put("changepassword", this::changePassword);
        routes.put("forgot_password", this::forgotPassword);
        routes.put("logout", this::logout);
        routes.put("register_device", this::registerDevice);
        routes.put("report_user", this::reportUser);
        routes.put("deactivate_account", this::deactivate);
        routes.put("complete_profile", this::completeProfile);
        routes.put("get_interest", this::interests);
        routes.put("celebs_list", this::celebs);
        routes.put("follow_unfollow_celebs", this::followUnfollow);
        routes.put("details", this::details);
        routes.put("subscription", this::subscription);
        routes.put("following_list", r -> followList(r, true));
        routes.put("follower_list", r -> followList(r, false));
        routes.put("notification_setting", this::notificationSettings);
        routes.put("update_notification_setting", this::updateNotificationSettings);
        routes.put("avatar_upload", this::avatarUpload);
        // post/
        routes.put("home", this::home);
        routes.put("like_dislike_post", this::likePost);
        routes.put("like_dislike_post_comment", this::likeComment);
        routes.put("list_post", this::listPost);
        routes.put("post_detail", this::postDetail);
        routes.put("post_commenting_toggle", this::commentingToggle);
        routes.put("report_post", this::reportPost);
        routes.put("delete_post", this::deletePost);
        routes.put("add_post_comment", this::addComment);
        routes.put("list_post_comment", this::listComments);
        routes.put("find_tags", this::findTags);
        routes.put("create_post", this::createPost);
        // search/
        routes.put("search_interest", this::searchInterest);
        routes.put("search_list", this::searchList);
        routes.put("clear_search", this::clearSearch);
        routes.put("store_search", this::storeSearch);
        // notification/
        routes.put("list", this::notifications);
        routes.put("read_noti", this::readNotification);
        // support/
        routes.put("cms", this::cms);
        routes.put("faq", this::faq);
        routes.put("walkthrough", this::walkthrough);
        routes.put("support", r -> ok("Support", obj("email", s.seed.support.email, "phone", s.seed.support.phone)));
    }

    Object call(Req r) throws ApiException {
        Handler h = routes.get(r.name);
        if (h == null) throw new ApiException(404, "Unknown method " + r.name);
        Integer uid = r.token == null ? null : s.tokens.get(r.token);
        r.user = uid == null ? null : s.users.get(uid);
        if (r.user == null && !PUBLIC.contains(r.name)) throw new ApiException(401, "Unauthenticated.");
        return h.handle(r);
    }

    // ------------------------------------------------------------------------------------------
    // Envelope, paging, formatting

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(String message, Object data) {
        return obj("settings", obj("status", 1, "code", 200, "message", message),
                "data", data == null ? obj() : data);
    }

    static Map<String, Object> ok(String message) {
        return ok(message, null);
    }

    static Map<String, Object> error(int code, String message) {
        return obj("settings", obj("status", 0, "code", code, "message", message));
    }

    static int lastPage(int total, int per) {
        return Math.max(1, (total + per - 1) / per);
    }

    static <T> List<T> slice(List<T> all, int page, int per) {
        int from = (Math.max(page, 1) - 1) * per;
        if (from >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + per)));
    }

    /** Laravel-style page fields: current_page, last_page, from, to, per_page, total and urls. */
    Map<String, Object> page(Req r, int page, int per, int total, int shown) {
        page = Math.max(page, 1);
        int last = lastPage(total, per);
        String path = base + r.path;
        int from = shown == 0 ? 0 : (page - 1) * per + 1;
        return obj("current_page", page, "last_page", last, "from", from, "to", shown == 0 ? 0 : from + shown - 1,
                "per_page", per, "total", total, "path", path,
                "first_page_url", path + "?page=1", "last_page_url", path + "?page=" + last,
                "next_page_url", page < last ? path + "?page=" + (page + 1) : "",
                "prev_page_url", page > 1 ? path + "?page=" + (page - 1) : "");
    }

    String url(String media) {
        if (media == null || media.isEmpty() || media.startsWith("http://") || media.startsWith("https://")) {
            return media == null ? "" : media;
        }
        return base + "/media/" + media;
    }

    static String iso(long t) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(t));
    }

    static String ago(long t) {
        long sec = Math.max(0, (System.currentTimeMillis() - t) / 1000);
        if (sec < 60) return "Just now";
        if (sec < 3600) return plural(sec / 60, "minute");
        if (sec < 86400) return plural(sec / 3600, "hour");
        if (sec < 30 * 86400L) return plural(sec / 86400, "day");
        return new SimpleDateFormat("MMM d, yyyy", Locale.US).format(new Date(t));
    }

    private static String plural(long n, String unit) {
        return n + " " + unit + (n == 1 ? "" : "s") + " ago";
    }

    static String contentTypeOf(String name, String given) {
        String n = name == null ? "" : name.toLowerCase(Locale.US);
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".webp")) return "image/webp";
        return given == null || given.isEmpty() ? "application/octet-stream" : given;
    }

    static List<Integer> ids(String csv) {
        List<Integer> out = new ArrayList<>();
        if (csv == null) return out;
        for (String p : csv.split("[,\\s]+")) {
            int id = BackendServer.toInt(p, 0);
            if (id > 0 && !out.contains(id)) out.add(id);
        }
        return out;
    }

    private static ApiException bad(String message) {
        return new ApiException(422, message);
    }

    private static ApiException notFound(String message) {
        return new ApiException(404, message);
    }

    private User user(int id) throws ApiException {
        User u = s.users.get(id);
        if (u == null) throw notFound("User not found.");
        return u;
    }

    private Post item(String kind, int id) throws ApiException {
        Post p = s.item(kind, id);
        if (p == null) throw notFound("advertise".equals(kind) ? "Advertisement not found." : "Post not found.");
        return p;
    }

    private static String kind(String type) {
        return "advertise".equalsIgnoreCase(type) ? "advertise" : "post";
    }

    private String issueToken(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        s.tokens.put(token, u.id);
        return token;
    }

    // ------------------------------------------------------------------------------------------
    // JSON shapes (keys as the app's models)

    Map<String, Object> interestJson(Interest i, User forUser) {
        int posts = 0, members = 0, followers = 0;
        for (Post p : s.posts.values()) if (p.interests.contains(i.id)) posts++;
        for (User u : s.users.values()) {
            if (!u.interests.contains(i.id)) continue;
            if (MEMBER.equals(u.userType)) members++;
            else followers++;
        }
        boolean chosen = forUser != null && forUser.interests.contains(i.id);
        return obj("id", i.id, "title", i.title, "description", i.description, "image", url(i.image),
                "post_count", posts, "member_count", members, "follower_count", followers,
                "pivot", obj("interest_id", i.id, "user_id", chosen ? forUser.id : 0));
    }

    List<Object> interestsOf(User u) {
        List<Object> out = new ArrayList<>();
        for (int id : u.interests) if (s.interests.containsKey(id)) out.add(interestJson(s.interests.get(id), u));
        return out;
    }

    List<Object> interestTitles(User u) {
        List<Object> out = new ArrayList<>();
        for (int id : u.interests) {
            Interest i = s.interests.get(id);
            if (i != null) out.add(obj("id", i.id, "title", i.title));
        }
        return out;
    }

    Map<String, Object> loginJson(User u, String token) {
        return obj("id", u.id, "name", u.name, "email", u.email, "avatar", url(u.avatar), "thumb_avatar", url(u.avatar),
                "dial_code", u.dialCode, "mobile", u.mobile, "status", "Active", "user_type", u.userType,
                "interests", interestsOf(u), "is_forgot_password", u.isForgotPassword, "is_post_added", u.isPostAdded,
                "is_profile_completed", u.isProfileCompleted, "is_subscribe", u.isSubscribe,
                "following_count", s.followingCount(u.id), "facebook_id", u.facebookId == null ? "" : u.facebookId,
                "token", token);
    }

    Map<String, Object> profileJson(User u, User viewer) {
        boolean self = viewer != null && viewer.id == u.id;
        return obj("id", u.id, "name", u.name, "description", u.description, "email", self ? u.email : "",
                "avatar", url(u.avatar), "thumb_avatar", url(u.avatar), "dial_code", u.dialCode, "mobile", u.mobile,
                "status", "Active", "user_type", u.userType, "interests", interestsOf(u),
                "is_profile_completed", u.isProfileCompleted, "is_subscribe", u.isSubscribe,
                "is_forgot_password", self && u.isForgotPassword,
                "followers_count", s.followersOf(u.id).size(), "following_count", s.followingCount(u.id),
                "post_count", s.postCount(u.id), "unread_notification_count", self ? s.unreadCount(u.id) : 0,
                "is_following", viewer != null && s.isFollowing(viewer.id, u.id));
    }

    Map<String, Object> postJson(Post p, User viewer) {
        boolean ad = "advertise".equals(p.kind);
        boolean video = "Video".equals(p.postType);
        String media = url(p.media), preview = url(p.preview.isEmpty() ? p.media : p.preview);
        Map<String, Object> client = obj("id", ad ? p.clientId : 0, "name", ad ? p.clientName : "",
                "avatar", ad ? url(p.clientAvatar) : "", "avatar_url", ad ? url(p.clientAvatar) : "",
                "thumb_avatar_url", ad ? url(p.clientAvatar) : "");
        Map<String, Object> owner;
        if (ad) {
            owner = obj("id", 0, "name", p.clientName, "avatar", url(p.clientAvatar), "avatar_url", url(p.clientAvatar),
                    "thumb_avatar_url", url(p.clientAvatar), "is_following", false);
        } else {
            User u = s.users.get(p.userId);
            String av = u == null ? "" : url(u.avatar);
            owner = obj("id", p.userId, "name", u == null ? "" : u.name, "avatar", av, "avatar_url", av,
                    "thumb_avatar_url", av, "is_following", viewer != null && s.isFollowing(viewer.id, p.userId));
        }
        return obj("id", p.id, "post_type", p.postType, "description", p.description,
                "file_name", p.media, "img_url", media, "thumb_img_url", video ? preview : media,
                "video_prev_img_url", video ? preview : "", "video_preview_img", video ? preview : "",
                "width", p.width, "height", p.height, "comment_enable", p.commentEnable,
                "total_likes", p.likedBy.size(), "total_comments", s.commentCount(p),
                "is_like", viewer != null && p.likedBy.contains(viewer.id),
                "created_at", iso(p.createdAt), "created_date", ago(p.createdAt),
                "user_id", ad ? 0 : p.userId, "user", owner, "client_id", ad ? p.clientId : 0, "client", client,
                "interests", ad ? new ArrayList<>() : titlesOf(p.interests));
    }

    private List<Object> titlesOf(List<Integer> interestIds) {
        List<Object> out = new ArrayList<>();
        for (int id : interestIds) {
            Interest i = s.interests.get(id);
            if (i != null) out.add(obj("id", i.id, "title", i.title));
        }
        return out;
    }

    Map<String, Object> commentUserJson(User u) {
        if (u == null) u = new User();
        String av = url(u.avatar);
        return obj("id", u.id, "name", u.name == null ? "" : u.name, "known_name", "", "email", "", "email_verified_at", "",
                "status", "Active", "created_at", "", "updated_at", "", "user_type", u.userType == null ? "" : u.userType,
                "token", "", "identity_proof", "", "facebook_id", "", "is_profile_completed", u.isProfileCompleted ? 1 : 0,
                "is_forgot_password", 0, "dial_code", "", "mobile", "", "avatar", av, "avatar_url", av,
                "description", u.description == null ? "" : u.description,
                "push_enable", 1, "comment_push_enable", 1, "like_push_enable", 1,
                "new_post_following_celebrity_push_enable", 1, "reply_comment_push_enable", 1,
                "all_post_comment_push_disable", 0, "thumb_avatar_url", av);
    }

    Map<String, Object> commentJson(Comment c, User viewer) {
        User u = s.users.get(c.userId);
        List<Object> replies = new ArrayList<>();
        if (c.parentId == 0) {
            for (Comment r : s.comments.values()) if (r.parentId == c.id) replies.add(commentJson(r, viewer));
        }
        Object tags;
        try {
            tags = c.tags == null || c.tags.trim().isEmpty() ? new JsonArray() : JsonParser.parseString(c.tags).getAsJsonArray();
        } catch (RuntimeException e) {
            tags = new JsonArray();
        }
        return obj("id", c.id, "post_id", c.postId, "parent_id", c.parentId, "user_id", c.userId,
                "comment", c.comment, "tags", c.tags == null ? "" : c.tags, "tag", tags,
                "created_at", iso(c.createdAt), "updated_at", iso(c.createdAt), "created_date", ago(c.createdAt),
                "is_like", viewer != null && c.likedBy.contains(viewer.id), "total_comment_likes", c.likedBy.size(),
                "reply_count", replies.size(), "reply_cnt", replies.size(), "replies", replies,
                "user", commentUserJson(u), "user_name", u == null ? "" : u.name,
                "user_thumb_avatar", u == null ? "" : url(u.avatar));
    }

    Map<String, Object> searchUserJson(User u) {
        String av = url(u.avatar);
        return obj("id", u.id, "name", u.name, "avatar", av, "avatar_url", av, "thumb_avatar_url", av,
                "user_type", u.userType, "interests", interestsOf(u));
    }

    Map<String, Object> notificationJson(Notification n) {
        User actor = s.users.get(n.actorId);
        Post p = PUSH_FOLLOW.equals(n.type) ? null : s.item(n.postKind, n.postId);
        String thumb = "";
        if (p != null) thumb = "Video".equals(p.postType) ? url(p.preview.isEmpty() ? p.media : p.preview) : url(p.media);
        return obj("id", String.valueOf(n.id), "type", n.type, "message", n.message, "post_id", n.postId,
                "post_type", p == null ? "" : p.postType, "post_img_url", thumb,
                "is_read", n.readAt == 0 ? 0 : 1, "read_at", n.readAt == 0 ? "" : iso(n.readAt),
                "created_at", ago(n.createdAt), "user_id", n.actorId, "user_name", actor == null ? "" : actor.name,
                "user_thumb_img", actor == null ? "" : url(actor.avatar), "user_type", actor == null ? "" : actor.userType);
    }

    /** A posts page in the shape of post_list.PostData (home_post.Posts has the same keys). */
    Map<String, Object> postsPage(Req r, List<Post> all, User viewer) {
        int page = r.qi("page", 1);
        List<Post> shown = slice(all, page, PER_PAGE);
        Map<String, Object> m = page(r, page, PER_PAGE, all.size(), shown.size());
        List<Object> data = new ArrayList<>();
        for (Post p : shown) data.add(postJson(p, viewer));
        m.put("data", data);
        return m;
    }

    static List<Post> newestFirst(List<Post> list) {
        list.sort(Comparator.comparingLong((Post p) -> p.createdAt).thenComparingInt(p -> p.id).reversed());
        return list;
    }

    // ------------------------------------------------------------------------------------------
    // user/

    private Object register(Req r) throws ApiException {
        String email = r.b("email").trim(), password = r.b("password"), name = r.b("name").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw bad("Please enter a valid e-mail address.");
        if (password.length() < 6) throw bad("The password must be at least 6 characters.");
        if (name.isEmpty()) throw bad("Please enter your name.");
        if (s.userByEmail(email) != null) throw new ApiException(409, "The e-mail has already been taken.");
        User u = new User();
        u.id = s.newId();
        u.email = email;
        u.password = password;
        u.name = name;
        u.userType = FOLLOWER;
        for (String k : Store.PUSH_KEYS) u.pushSettings.put(k, 1);
        s.users.put(u.id, u);
        return ok("You have registered successfully. Please log in.", loginJson(u, issueToken(u)));
    }

    private Object login(Req r) throws ApiException {
        User u = s.userByEmail(r.b("email").trim());
        if (u == null || u.password == null || !u.password.equals(r.b("password"))) {
            throw bad("Invalid e-mail or password.");
        }
        if (!r.b("device_token").isEmpty()) {
            u.deviceToken = r.b("device_token");
            u.devicePlatform = r.b("device_platform");
        }
        return ok("Logged in successfully.", loginJson(u, issueToken(u)));
    }

    private Object socialLogin(Req r) throws ApiException {
        String fbId = r.b("facebook_id").trim(), email = r.b("email").trim();
        if (fbId.isEmpty()) throw bad("The facebook id is required.");
        User u = null;
        for (User x : s.users.values()) if (fbId.equals(x.facebookId)) u = x;
        if (u == null && !email.isEmpty()) u = s.userByEmail(email);
        if (u == null) {
            u = new User();
            u.id = s.newId();
            u.email = email;
            u.name = r.b("name").trim();
            u.userType = FOLLOWER;
            for (String k : Store.PUSH_KEYS) u.pushSettings.put(k, 1);
            s.users.put(u.id, u);
        }
        u.facebookId = fbId;
        if (!r.b("device_token").isEmpty()) {
            u.deviceToken = r.b("device_token");
            u.devicePlatform = r.b("device_platform");
        }
        return ok("Logged in successfully.", loginJson(u, issueToken(u)));
    }

    private Object changePassword(Req r) throws ApiException {
        User u = r.user;
        String current = r.b("current_password"), next = r.b("new_password"), confirm = r.b("confirm_password");
        if (u.password == null || !u.password.equals(current)) throw bad("The current password is incorrect.");
        if (next.length() < 6) throw bad("The new password must be at least 6 characters.");
        if (!next.equals(confirm)) throw bad("The new password and its confirmation do not match.");
        u.password = next;
        u.isForgotPassword = false;
        return ok("Your password has been changed.");
    }

    private Object forgotPassword(Req r) throws ApiException {
        User u = s.userByEmail(r.q("email").trim());
        if (u == null) throw notFound("We can't find a user with that e-mail address.");
        u.isForgotPassword = true;
        return ok("We have e-mailed you the instructions to reset your password.");
    }

    private Object logout(Req r) {
        s.tokens.remove(r.token);
        return ok("Logged out successfully.");
    }

    private Object registerDevice(Req r) throws ApiException {
        if (r.b("device_token").isEmpty()) throw bad("The device token is required.");
        r.user.deviceToken = r.b("device_token");
        r.user.devicePlatform = r.b("device_platform");
        return ok("Device registered.");
    }

    private Object reportUser(Req r) throws ApiException {
        User target = user(r.bi("member_id", 0));
        s.reports.add(obj("by", r.user.id, "user_id", target.id, "reason", r.b("reason")));
        return ok("Thank you, the user has been reported.");
    }

    private Object deactivate(Req r) {
        s.removeUser(r.user);
        return ok("Your account has been deactivated.");
    }

    private Object completeProfile(Req r) throws ApiException {
        User u = r.user;
        String name = r.b("name").trim();
        if (!name.isEmpty()) u.name = name;
        if (!r.b("interest").trim().isEmpty()) {
            List<Integer> chosen = new ArrayList<>();
            for (int id : ids(r.b("interest"))) if (s.interests.containsKey(id)) chosen.add(id);
            if (chosen.isEmpty()) throw bad("Please select at least one interest.");
            u.interests = chosen;
        }
        if (!r.b("avatar").trim().isEmpty()) u.avatar = r.b("avatar").trim();
        if (r.body.has("mobile")) u.mobile = r.b("mobile").trim();
        u.isProfileCompleted = true;
        return ok("Profile updated successfully.");
    }

    private Object interests(Req r) {
        User forUser = s.users.get(r.qi("id", 0));
        if (forUser == null) forUser = r.user;
        List<Object> out = new ArrayList<>();
        for (Interest i : s.interests.values()) out.add(interestJson(i, forUser));
        return ok("Interests", out);
    }

    private Object celebs(Req r) {
        List<User> members = new ArrayList<>();
        for (User u : s.users.values()) if (MEMBER.equals(u.userType) && u.id != r.user.id) members.add(u);
        int page = Math.max(1, r.qi("page", 1));
        List<Object> list = new ArrayList<>();
        for (User u : slice(members, page, PER_PAGE)) {
            list.add(obj("id", u.id, "name", u.name, "avatar", url(u.avatar), "thumb_avatar", url(u.avatar),
                    "interests", interestTitles(u), "is_follow", s.isFollowing(r.user.id, u.id)));
        }
        return ok("Celebrities", obj("celeb_list", list, "current_page", page,
                "last_page", lastPage(members.size(), PER_PAGE), "per_page", PER_PAGE, "total", members.size()));
    }

    private Object followUnfollow(Req r) throws ApiException {
        User target = user(r.bi("following_id", 0));
        if (target.id == r.user.id) throw bad("You can not follow yourself.");
        boolean follow = r.bi("status", 1) == 1;
        Set<Integer> following = s.followingOf(r.user.id);
        if (follow && following.add(target.id)) {
            s.notify(target.id, r.user, PUSH_FOLLOW, "started following you.", r.user.id, "post");
        } else if (!follow) {
            following.remove(target.id);
        }
        return ok(follow ? "Followed successfully." : "Unfollowed successfully.",
                obj("following_id", target.id, "is_following", follow,
                        "followers_count", s.followersOf(target.id).size(), "following_count", s.followingCount(r.user.id)));
    }

    private Object details(Req r) throws ApiException {
        int id = r.qi("entity_id", 0);
        User u = id == 0 ? r.user : user(id);
        return ok("Profile", profileJson(u, r.user));
    }

    private Object subscription(Req r) throws ApiException {
        String receipt = r.q("receipt_token").trim(), sku = r.q("sku_id").trim();
        if (receipt.isEmpty() || sku.isEmpty()) throw bad("The receipt token and the sku id are required.");
        s.subscriptions.add(obj("user_id", r.user.id, "receipt_token", receipt, "sku_id", sku,
                "created_at", iso(System.currentTimeMillis())));
        r.user.isSubscribe = true;
        return ok("Your subscription is active.", obj("is_subscribe", true));
    }

    private Object followList(Req r, boolean following) throws ApiException {
        int id = r.qi("entity_id", 0);
        User owner = id == 0 ? r.user : user(id);
        List<Integer> ids = new ArrayList<>();
        if (following) {
            for (int x : s.followingOf(owner.id)) if (s.users.containsKey(x)) ids.add(x);
        } else {
            ids.addAll(s.followersOf(owner.id));
        }
        Collections.sort(ids);
        int page = Math.max(1, r.qi("page", 1));
        List<Object> list = new ArrayList<>();
        for (int x : slice(ids, page, PER_PAGE)) {
            User u = s.users.get(x);
            list.add(obj("id", u.id, "name", u.name, "user_type", u.userType, "thumb_avatar", url(u.avatar),
                    "interest", interestTitles(u), "is_following", s.isFollowing(r.user.id, u.id)));
        }
        return ok(following ? "Following" : "Followers", obj("current_page", page,
                "last_page", lastPage(ids.size(), PER_PAGE), "per_page", PER_PAGE, "total", ids.size(),
                "following_list", following ? list : new ArrayList<>(), "follower_list", following ? new ArrayList<>() : list));
    }

    private Object notificationSettings(Req r) {
        return ok("Notification settings", new LinkedHashMap<>(r.user.pushSettings));
    }

    private Object updateNotificationSettings(Req r) {
        for (String k : Store.PUSH_KEYS) {
            if (r.body.has(k)) r.user.pushSettings.put(k, r.bi(k, 1) == 0 ? 0 : 1);
        }
        return ok("Notification settings updated.");
    }

    private Object avatarUpload(Req r) throws ApiException {
        String flag = r.partText("flag");
        if ("Delete".equalsIgnoreCase(flag)) {
            r.user.avatar = "";
            return ok("Profile picture removed.", obj("avatar", "", "thumb_avatar", ""));
        }
        Part file = r.part("avatar");
        if (file == null || file.data.length == 0) throw bad("Please select a picture.");
        r.user.avatar = storeUpload("avatar", file, "image/png");
        return ok("Profile picture updated.", obj("avatar", url(r.user.avatar), "thumb_avatar", url(r.user.avatar)));
    }

    private String storeUpload(String prefix, Part file, String defaultType) {
        String fn = file.filename == null ? "" : file.filename.toLowerCase(Locale.US);
        String type = contentTypeOf(fn, file.contentType);
        if (type.equals("application/octet-stream")) type = defaultType;
        String ext = type.equals("video/mp4") ? ".mp4" : type.equals("image/jpeg") ? ".jpg"
                : type.startsWith("image/") ? "." + type.substring(6).replaceAll("[^a-z]", "") : ".bin";
        String name = prefix + "_" + s.newId() + ext;
        s.uploads.put(name, new Store.Media(type, file.data));
        return name;
    }

    // ------------------------------------------------------------------------------------------
    // post/

    private Object home(Req r) {
        List<Integer> filter = ids(r.q("id"));
        List<Post> all = new ArrayList<>();
        for (Post p : s.posts.values()) {
            if (filter.isEmpty() || !Collections.disjoint(filter, p.interests)) all.add(p);
        }
        newestFirst(all);
        int page = Math.max(1, r.qi("page", 1));
        List<Post> adList = new ArrayList<>(s.ads.values());
        List<Post> adsShown = slice(adList, page, ADS_PER_PAGE);
        Map<String, Object> ads = page(r, page, ADS_PER_PAGE, adList.size(), adsShown.size());
        List<Object> adData = new ArrayList<>();
        for (Post a : adsShown) adData.add(postJson(a, r.user));
        ads.put("data", adData);
        return ok("Home", obj("posts", postsPage(r, all, r.user), "advertisements", ads));
    }

    private Object likePost(Req r) throws ApiException {
        Post p = item(kind(r.b("type")), r.bi("post_id", 0));
        boolean like = r.bi("like", 1) == 1;
        if (like && !p.likedBy.contains(r.user.id)) {
            p.likedBy.add(r.user.id);
            if (p.kind.equals("post")) s.notify(p.userId, r.user, PUSH_LIKE, "liked your post.", p.id, "post");
        } else if (!like) {
            p.likedBy.remove(Integer.valueOf(r.user.id));
        }
        return ok(like ? "Liked." : "Unliked.", obj("like_cnt", p.likedBy.size(), "like", like ? "1" : "0"));
    }

    private Object likeComment(Req r) throws ApiException {
        Comment c = s.comments.get(r.bi("post_comment_id", 0));
        if (c == null) throw notFound("Comment not found.");
        boolean like = r.bi("like", 1) == 1;
        if (like && !c.likedBy.contains(r.user.id)) c.likedBy.add(r.user.id);
        else if (!like) c.likedBy.remove(Integer.valueOf(r.user.id));
        return ok(like ? "Liked." : "Unliked.", obj("like_cnt", c.likedBy.size(), "like", like ? "1" : "0"));
    }

    private Object listPost(Req r) throws ApiException {
        int id = r.qi("entity_id", 0);
        User owner = id == 0 ? r.user : user(id);
        List<Post> all = new ArrayList<>();
        for (Post p : s.posts.values()) if (p.userId == owner.id) all.add(p);
        return ok("Posts", postsPage(r, newestFirst(all), r.user));
    }

    private Object postDetail(Req r) throws ApiException {
        return ok("Post", postJson(item(kind(r.q("type")), r.qi("post_id", 0)), r.user));
    }

    private Object commentingToggle(Req r) throws ApiException {
        Post p = item("post", r.bi("post_id", 0));
        if (p.userId != r.user.id) throw new ApiException(403, "Only the owner can change commenting.");
        p.commentEnable = r.bi("comment_enable", p.commentEnable == 1 ? 0 : 1) == 0 ? 0 : 1;
        return ok(p.commentEnable == 1 ? "Commenting turned on." : "Commenting turned off.");
    }

    private Object reportPost(Req r) throws ApiException {
        Post p = item(kind(r.b("type")), r.bi("post_id", 0));
        s.reports.add(obj("by", r.user.id, "kind", p.kind, "post_id", p.id, "reason", r.b("reason")));
        return ok(p.kind.equals("advertise") ? "Thank you, the advertisement has been reported."
                : "Thank you, the post has been reported.");
    }

    private Object deletePost(Req r) throws ApiException {
        Post p = item("post", r.qi("post_id", 0));
        if (p.userId != r.user.id) throw new ApiException(403, "You can delete only your own posts.");
        s.removeItem(p);
        return ok("Post deleted successfully.");
    }

    private Object addComment(Req r) throws ApiException {
        Post p = item(kind(r.b("type")), r.bi("post_id", 0));
        if (p.commentEnable == 0) throw new ApiException(403, "Commenting is turned off for this post.");
        String text = r.b("comment").trim();
        if (text.isEmpty()) throw bad("Please enter a comment.");
        Comment parent = null;
        int parentId = r.bi("parent_id", 0);
        if (parentId != 0) {
            parent = s.comments.get(parentId);
            if (parent == null || parent.postId != p.id || !parent.kind.equals(p.kind)) throw notFound("Comment not found.");
            if (parent.parentId != 0) parent = s.comments.get(parent.parentId); // replies stay one level deep
        }
        Comment c = new Comment();
        c.id = s.newId();
        c.kind = p.kind;
        c.postId = p.id;
        c.parentId = parent == null ? 0 : parent.id;
        c.userId = r.user.id;
        c.comment = text;
        c.tags = r.b("tags");
        c.createdAt = System.currentTimeMillis();
        s.comments.put(c.id, c);
        if (parent != null) {
            s.notify(parent.userId, r.user, p.kind.equals("advertise") ? PUSH_COMMENT_AD : PUSH_REPLY,
                    "replied to your comment.", p.id, p.kind);
        } else if (p.kind.equals("post")) {
            s.notify(p.userId, r.user, PUSH_COMMENT, "commented on your post.", p.id, "post");
        }
        return ok("Comment added successfully.", commentJson(c, r.user));
    }

    private Object listComments(Req r) throws ApiException {
        Post p = item(kind(r.q("type")), r.qi("post_id", 0));
        List<Comment> top = new ArrayList<>();
        for (Comment c : s.comments.values()) if (c.postId == p.id && c.kind.equals(p.kind) && c.parentId == 0) top.add(c);
        top.sort(Comparator.comparingLong((Comment c) -> c.createdAt).thenComparingInt(c -> c.id).reversed());
        int page = r.qi("page", 1);
        List<Comment> shown = slice(top, page, PER_PAGE);
        Map<String, Object> m = page(r, page, PER_PAGE, top.size(), shown.size());
        List<Object> data = new ArrayList<>();
        for (Comment c : shown) data.add(commentJson(c, r.user));
        m.put("data", data);
        return ok("Comments", m);
    }

    private Object findTags(Req r) {
        String kw = r.q("keyword").trim().toLowerCase(Locale.ROOT);
        List<User> found = new ArrayList<>();
        for (User u : s.users.values()) {
            if (u.id != r.user.id && u.name != null && u.name.toLowerCase(Locale.ROOT).contains(kw)) found.add(u);
        }
        int page = r.qi("page", 1);
        List<User> shown = slice(found, page, PER_PAGE);
        Map<String, Object> m = page(r, page, PER_PAGE, found.size(), shown.size());
        List<Object> data = new ArrayList<>();
        for (User u : shown) {
            data.add(obj("id", u.id, "name", u.name, "avatar", url(u.avatar), "avatar_url", url(u.avatar),
                    "thumb_avatar_url", url(u.avatar), "user_type", u.userType));
        }
        m.put("data", data);
        return ok("Users", m);
    }

    private Object createPost(Req r) throws ApiException {
        String type = r.partText("post_type");
        if (!type.equals("Image") && !type.equals("Video")) throw bad("The post type must be Image or Video.");
        Part file = r.part("file_name");
        if (file == null || file.data.length == 0) throw bad("Please select a file to post.");
        Post p = new Post();
        p.id = s.newId();
        p.userId = r.user.id;
        p.postType = type;
        p.media = storeUpload("post", file, type.equals("Video") ? "video/mp4" : "image/png");
        p.preview = type.equals("Video") ? "video_preview.png" : "";
        p.description = r.partText("description");
        p.commentEnable = BackendServer.toInt(r.partText("comment_enable"), 1) == 0 ? 0 : 1;
        for (int id : ids(r.partText("interest"))) if (s.interests.containsKey(id)) p.interests.add(id);
        p.width = BackendServer.toInt(r.partText("width"), 0);
        p.height = BackendServer.toInt(r.partText("height"), 0);
        p.createdAt = System.currentTimeMillis();
        s.posts.put(p.id, p);
        r.user.isPostAdded = true;
        for (int follower : s.followersOf(r.user.id)) {
            s.notify(follower, r.user, PUSH_NEW_POST, "added a new post.", p.id, "post");
        }
        return ok("Post created successfully.", postJson(p, r.user));
    }

    // ------------------------------------------------------------------------------------------
    // search/

    private Object searchInterest(Req r) throws ApiException {
        int id = r.qi("interest_id", 0);
        if (id != 0 && !s.interests.containsKey(id)) throw notFound("Interest not found.");
        List<Post> all = new ArrayList<>(); // interest 0 (none chosen yet, as the search tab opens): every post
        for (Post p : s.posts.values()) if (id == 0 || p.interests.contains(id)) all.add(p);
        return ok("Posts", postsPage(r, newestFirst(all), r.user));
    }

    private Object searchList(Req r) {
        List<Object> recent = new ArrayList<>();
        for (int id : r.user.recentSearches) {
            User u = s.users.get(id);
            if (u != null) recent.add(obj("user_id", r.user.id, "search_id", id, "user", searchUserJson(u)));
        }
        String kw = r.q("keyword").trim().toLowerCase(Locale.ROOT);
        List<User> found = new ArrayList<>();
        if (!kw.isEmpty()) {
            for (User u : s.users.values()) {
                if (MEMBER.equals(u.userType) && u.id != r.user.id && u.name.toLowerCase(Locale.ROOT).contains(kw)) found.add(u);
            }
        }
        int page = Math.max(1, r.qi("page", 1));
        List<User> shown = slice(found, page, PER_PAGE);
        Map<String, Object> users = page(r, page, PER_PAGE, found.size(), shown.size());
        List<Object> data = new ArrayList<>();
        for (User u : shown) data.add(searchUserJson(u));
        users.put("data", data);
        return ok("Search", obj("recent_search", recent, "users", users));
    }

    private Object clearSearch(Req r) {
        r.user.recentSearches.clear();
        return ok("Recent searches cleared.");
    }

    private Object storeSearch(Req r) throws ApiException {
        User u = user(r.qi("search_id", 0));
        r.user.recentSearches.remove(Integer.valueOf(u.id));
        r.user.recentSearches.add(0, u.id);
        while (r.user.recentSearches.size() > PER_PAGE) r.user.recentSearches.remove(PER_PAGE);
        return ok("Search saved.");
    }

    // ------------------------------------------------------------------------------------------
    // notification/

    private Object notifications(Req r) {
        List<Notification> mine = new ArrayList<>();
        for (Notification n : s.notifications) if (n.userId == r.user.id) mine.add(n);
        mine.sort(Comparator.comparingLong((Notification n) -> n.createdAt).thenComparingInt(n -> n.id).reversed());
        int page = Math.max(1, r.qi("page", 1));
        List<Object> list = new ArrayList<>();
        for (Notification n : slice(mine, page, PER_PAGE)) list.add(notificationJson(n));
        return ok("Notifications", obj("current_page", page, "last_page", lastPage(mine.size(), PER_PAGE),
                "per_page", PER_PAGE, "total", mine.size(), "unread_count", s.unreadCount(r.user.id), "notifications", list));
    }

    private Object readNotification(Req r) throws ApiException {
        String id = r.q("notification_id").trim();
        long now = System.currentTimeMillis();
        if ("all".equalsIgnoreCase(id)) {
            for (Notification n : s.notifications) if (n.userId == r.user.id && n.readAt == 0) n.readAt = now;
        } else {
            Notification found = null;
            for (Notification n : s.notifications) {
                if (String.valueOf(n.id).equals(id) && n.userId == r.user.id) found = n;
            }
            if (found == null) throw notFound("Notification not found.");
            if (found.readAt == 0) found.readAt = now;
        }
        return ok("Notification marked as read.", obj("unread_count", s.unreadCount(r.user.id)));
    }

    // ------------------------------------------------------------------------------------------
    // support/

    private Object cms(Req r) throws ApiException {
        for (Store.Cms page : s.seed.cms) {
            if (page.slug.equals(r.q("slug"))) {
                return ok("Page", obj("id", page.id, "slug", page.slug, "page_title", page.pageTitle, "content", page.content));
            }
        }
        throw notFound("Page not found.");
    }

    private Object faq(Req r) {
        List<Object> out = new ArrayList<>();
        for (Store.Faq f : s.seed.faq) out.add(obj("id", f.id, "title", f.title, "description", f.description));
        return ok("FAQ", out);
    }

    private Object walkthrough(Req r) {
        List<Object> out = new ArrayList<>();
        for (Store.Slide w : s.seed.walkthrough) {
            out.add(obj("title", w.title, "sub_title", w.subTitle, "description", w.description));
        }
        return ok("Walkthrough", out);
    }
}
