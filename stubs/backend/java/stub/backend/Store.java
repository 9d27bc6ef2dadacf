/*
 * Stand-in for the app's REST backend (used by the tests and the README's start): the in-memory
 * state. It is filled from the data file stub/backend/seed.json on the class path and changed only
 * by the endpoints in Api. Every field name maps to the data file's snake_case key.
 */
package stub.backend;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {

    static final String SEED = "/stub/backend/seed.json";

    static class Interest { int id; String title; String description; String image; }

    static class User {
        int id;
        String name, email, password, userType, description = "", avatar = "", mobile = "", dialCode = "";
        String facebookId = "", deviceToken = "", devicePlatform = "";
        List<Integer> interests = new ArrayList<>();
        List<Integer> following = new ArrayList<>();
        boolean isProfileCompleted, isSubscribe, isForgotPassword, isPostAdded;
        transient Map<String, Integer> pushSettings = new LinkedHashMap<>();
        transient List<Integer> recentSearches = new ArrayList<>();
    }

    /** A member's post or an advertisement (kind "post" or "advertise"). */
    static class Post {
        int id, userId, width, height, commentEnable = 1, minutesAgo;
        String kind = "post", postType, media, preview = "", description = "";
        int clientId; String clientName = "", clientAvatar = "";
        List<Integer> interests = new ArrayList<>();
        List<Integer> likedBy = new ArrayList<>();
        transient long createdAt;
    }

    static class Comment {
        int id, postId, parentId, userId, minutesAgo;
        String kind = "post", comment = "", tags = "";
        List<Integer> likedBy = new ArrayList<>();
        transient long createdAt;
    }

    static class Notification {
        int id, userId, actorId, postId;
        String type, message, postKind = "post";
        int minutesAgo; boolean read; // seed only
        long createdAt, readAt;
    }

    static class Media { final String contentType; final byte[] bytes;
        Media(String contentType, byte[] bytes) { this.contentType = contentType; this.bytes = bytes; } }

    static class Cms { int id; String slug, pageTitle, content; }
    static class Faq { int id; String title, description; }
    static class Slide { String title, subTitle, description; }
    static class Support { String email, phone; }

    static class Seed {
        Support support;
        List<Slide> walkthrough;
        List<Cms> cms;
        List<Faq> faq;
        List<Interest> interests;
        List<User> users;
        List<Post> posts;
        List<Post> advertisements;
        List<Comment> comments;
        List<Notification> notifications;
    }

    static final String[] PUSH_KEYS = {"push_enable", "new_post_following_celebrity_push_enable",
            "reply_comment_push_enable", "like_push_enable", "comment_push_enable", "all_post_comment_push_enable"};

    final Seed seed;
    final Map<Integer, Interest> interests = new LinkedHashMap<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Post> posts = new LinkedHashMap<>();
    final Map<Integer, Post> ads = new LinkedHashMap<>();
    final Map<Integer, Comment> comments = new LinkedHashMap<>();
    final List<Notification> notifications = new ArrayList<>();
    /** follower id -> ids of the users they follow. */
    final Map<Integer, Set<Integer>> follows = new HashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<String, Media> uploads = new HashMap<>();
    final List<Map<String, Object>> reports = new ArrayList<>();
    final List<Map<String, Object>> subscriptions = new ArrayList<>();
    private int nextId = 1000;

    Store() throws IOException {
        InputStream in = Store.class.getResourceAsStream(SEED);
        if (in == null) throw new IOException("missing class path resource " + SEED);
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            seed = gson.fromJson(reader, Seed.class);
        }
        long now = System.currentTimeMillis();
        for (Interest i : seed.interests) interests.put(i.id, i);
        for (User u : seed.users) {
            u.pushSettings = new LinkedHashMap<>();
            for (String k : PUSH_KEYS) u.pushSettings.put(k, 1);
            u.recentSearches = new ArrayList<>();
            users.put(u.id, u);
            follows.put(u.id, new HashSet<>(u.following));
        }
        for (Post p : seed.posts) { p.kind = "post"; p.createdAt = now - p.minutesAgo * 60000L; posts.put(p.id, p); }
        for (Post p : seed.advertisements) { p.kind = "advertise"; p.createdAt = now - p.minutesAgo * 60000L; ads.put(p.id, p); }
        if (seed.comments != null)
            for (Comment c : seed.comments) { c.createdAt = now - c.minutesAgo * 60000L; comments.put(c.id, c); }
        if (seed.notifications != null)
            for (Notification n : seed.notifications) {
                n.createdAt = now - n.minutesAgo * 60000L;
                n.readAt = n.read ? n.createdAt : 0;
                notifications.add(n);
            }
    }

    synchronized int newId() { return ++nextId; }

    User userByEmail(String email) {
        for (User u : users.values()) if (u.email != null && u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    Post item(String kind, int id) { return "advertise".equals(kind) ? ads.get(id) : posts.get(id); }

    Set<Integer> followingOf(int userId) {
        Set<Integer> s = follows.get(userId);
        if (s == null) { s = new HashSet<>(); follows.put(userId, s); }
        return s;
    }

    boolean isFollowing(int followerId, int userId) { return followingOf(followerId).contains(userId); }

    List<Integer> followersOf(int userId) {
        List<Integer> out = new ArrayList<>();
        for (Map.Entry<Integer, Set<Integer>> e : follows.entrySet())
            if (e.getValue().contains(userId) && users.containsKey(e.getKey())) out.add(e.getKey());
        return out;
    }

    int followingCount(int userId) {
        int n = 0;
        for (int id : followingOf(userId)) if (users.containsKey(id)) n++;
        return n;
    }

    int postCount(int userId) {
        int n = 0;
        for (Post p : posts.values()) if (p.userId == userId) n++;
        return n;
    }

    int commentCount(Post p) {
        int n = 0;
        for (Comment c : comments.values()) if (c.postId == p.id && c.kind.equals(p.kind)) n++;
        return n;
    }

    int unreadCount(int userId) {
        int n = 0;
        for (Notification x : notifications) if (x.userId == userId && x.readAt == 0) n++;
        return n;
    }

    void notify(int recipient, User actor, String type, String message, int postId, String postKind) {
        if (recipient == actor.id || !users.containsKey(recipient)) return;
        Notification n = new Notification();
        n.id = newId(); n.userId = recipient; n.actorId = actor.id; n.type = type; n.message = message;
        n.postId = postId; n.postKind = postKind; n.createdAt = System.currentTimeMillis();
        notifications.add(n);
    }

    /** Removes a post or advertisement with its comments and the notifications about it. */
    void removeItem(Post p) {
        (p.kind.equals("advertise") ? ads : posts).remove(p.id);
        comments.values().removeIf(c -> c.postId == p.id && c.kind.equals(p.kind));
        notifications.removeIf(n -> n.postId == p.id && p.kind.equals(n.postKind)
                && !"Started Following".equals(n.type));
    }

    void removeUser(User u) {
        users.remove(u.id);
        tokens.values().removeIf(id -> id == u.id);
        for (Post p : new ArrayList<>(posts.values())) if (p.userId == u.id) removeItem(p);
        comments.values().removeIf(c -> c.userId == u.id);
        comments.values().removeIf(c -> c.parentId != 0 && !comments.containsKey(c.parentId));
        follows.remove(u.id);
        for (Set<Integer> s : follows.values()) s.remove(u.id);
        for (Post p : posts.values()) p.likedBy.remove(Integer.valueOf(u.id));
        for (Post p : ads.values()) p.likedBy.remove(Integer.valueOf(u.id));
        notifications.removeIf(n -> n.userId == u.id || n.actorId == u.id);
        for (User o : users.values()) o.recentSearches.remove(Integer.valueOf(u.id));
    }
}
