package info.selvitia.android.Chats;

/**
 * Room-nickname block list (AppState.chatManager): same shape as ChatRegistry, records keyed by
 * the occupant's nickname.
 */
public class GroupRegistry extends ChatRegistry {
}
