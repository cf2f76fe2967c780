/*
 * Stand-in for Google Play games services' real-time multiplayer, which is a game server and is
 * not rebuilt: rooms live in this process, between API clients made in one application. Auto-match
 * players are put in a waiting room of the same size, invitees hear of their invitations, and once
 * everyone is in, every member is told the room is connected. Reliable messages are copied to
 * their recipient in order. Every callback is posted on the main looper. The Play Games screens
 * (select opponents, waiting room) are Intents that whoever plays the user answers.
 */
package com.google.android.gms.games.multiplayer.realtime;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps every room in static lists inside this process instead of on a game server, so players
 * meet only when their API clients share an application. create and join add members, entered
 * reports the room connected once it is full, and sendReliableMessage and leave act on the stored
 * rooms, with each callback posted to the main looper.
 */
public class RealTimeMultiplayer {
    private static final int statusRoomNotFound = 7000;
    private static int roomCount = 0;
    private static int participantCount = 0;
    private static int invitationCount = 0;
    private static final List<RoomState> rooms = new ArrayList<RoomState>();

    private static class Member {
        GoogleApiClient client;
        RoomConfig config;
        Participant participant;
    }

    private static class RoomState {
        Room room;
        Context application;
        int size;
        int autoMatchPlayers;
        boolean connected;
        final List<Member> members = new ArrayList<Member>();
        // invitation id -> invited player id, while the invitation is open
        final Map<String, String> openInvitations = new LinkedHashMap<String, String>();

        Member memberOf(GoogleApiClient client) {
            for (Member m : members) {
                if (m.client == client) {
                    return m;
                }
            }
            return null;
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static RoomState find(String roomId) {
        for (RoomState room : rooms) {
            if (room.room.getRoomId().equals(roomId)) {
                return room;
            }
        }
        return null;
    }

    /**
     * The client and both player limits are ignored, so the Intent carries only its action.
     */
    public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers) {
        return new Intent("com.google.android.gms.games.SELECT_OPPONENTS");
    }

    /**
     * The room and minParticipantsToStart are ignored, so the Intent carries only its action.
     */
    public Intent getWaitingRoomIntent(GoogleApiClient client, Room room, int minParticipantsToStart) {
        return new Intent("com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM");
    }

    public void create(GoogleApiClient client, final RoomConfig config) {
        RoomState room = null;
        int autoMatchPlayers = config.autoMatchCriteria == null ? 0
                : config.autoMatchCriteria.getInt(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS);
        // Auto-match only joins an unconnected room from the same application with the same
        // maximum count, and the minimum and exclusive bit mask play no part in it.
        if (autoMatchPlayers > 0 && config.invitees.isEmpty()) {
            for (RoomState waiting : rooms) {
                if (!waiting.connected && waiting.autoMatchPlayers == autoMatchPlayers
                        && waiting.application == client.getApplication()) {
                    room = waiting;
                    break;
                }
            }
        }
        if (room == null) {
            room = new RoomState();
            room.room = new Room("room" + (++roomCount));
            room.application = client.getApplication();
            room.size = 1 + config.invitees.size() + autoMatchPlayers;
            room.autoMatchPlayers = autoMatchPlayers;
            rooms.add(room);
        }
        Member inviter = addMember(room, client, config);
        for (String invitee : config.invitees) {
            final String invitationId = "invitation" + (++invitationCount);
            room.openInvitations.put(invitationId, invitee);
            GoogleApiClient inviteeClient = GoogleApiClient.forPlayer(invitee);
            final OnInvitationReceivedListener listener = inviteeClient == null ? null : inviteeClient.getInvitationListener();
            if (listener != null) {
                final Invitation invitation = new Invitation(invitationId, inviter.participant);
                post(new Runnable() {
                    public void run() {
                        listener.onInvitationReceived(invitation);
                    }
                });
            }
        }
        entered(room, inviter, true);
    }

    public void join(GoogleApiClient client, final RoomConfig config) {
        RoomState room = null;
        for (RoomState invited : rooms) {
            if (invited.openInvitations.remove(config.invitationId) != null) {
                room = invited;
                break;
            }
        }
        if (room == null) {
            post(new Runnable() {
                public void run() {
                    config.roomUpdateListener.onJoinedRoom(statusRoomNotFound, null);
                }
            });
            return;
        }
        entered(room, addMember(room, client, config), false);
    }

    private static Member addMember(RoomState room, GoogleApiClient client, RoomConfig config) {
        Member member = new Member();
        member.client = client;
        member.config = config;
        member.participant = new Participant("participant" + (++participantCount), client.getDisplayName());
        room.members.add(member);
        room.room.participants.add(member.participant);
        room.room.participantIdByPlayer.put(client.getPlayerId(), member.participant.getParticipantId());
        return member;
    }

    /** Tells the member it is in the room, and once everyone is in, tells every member the room is connected. */
    private static void entered(RoomState state, final Member member, final boolean created) {
        final Room room = state.room;
        post(new Runnable() {
            public void run() {
                if (created) {
                    member.config.roomUpdateListener.onRoomCreated(GamesStatusCodes.STATUS_OK, room);
                } else {
                    member.config.roomUpdateListener.onJoinedRoom(GamesStatusCodes.STATUS_OK, room);
                }
                if (member.config.roomStatusListener != null) {
                    member.config.roomStatusListener.onConnectedToRoom(room);
                }
            }
        });
        if (state.members.size() < state.size) {
            return;
        }
        state.connected = true;
        for (final Member each : state.members) {
            final List<String> peers = new ArrayList<String>();
            for (Member other : state.members) {
                if (other != each) {
                    peers.add(other.participant.getParticipantId());
                }
            }
            post(new Runnable() {
                public void run() {
                    if (each.config.roomStatusListener != null) {
                        each.config.roomStatusListener.onPeersConnected(room, peers);
                    }
                    each.config.roomUpdateListener.onRoomConnected(GamesStatusCodes.STATUS_OK, room);
                }
            });
        }
    }

    /**
     * The real call returns a message token and reports delivery to the callback, but here the
     * callback is ignored and a delivered message always returns 0.
     */
    public int sendReliableMessage(GoogleApiClient client, Object callback, byte[] messageData, String roomId,
            String recipientParticipantId) {
        RoomState room = find(roomId);
        Member sender = room == null ? null : room.memberOf(client);
        if (sender == null) {
            return -1;
        }
        for (final Member recipient : room.members) {
            if (recipient.participant.getParticipantId().equals(recipientParticipantId)) {
                final RealTimeMessage message = new RealTimeMessage(sender.participant.getParticipantId(), messageData.clone());
                post(new Runnable() {
                    public void run() {
                        recipient.config.messageListener.onRealTimeMessageReceived(message);
                    }
                });
                return 0;
            }
        }
        return -1;
    }

    public void leave(GoogleApiClient client, final RoomUpdateListener listener, final String roomId) {
        RoomState room = find(roomId);
        Member leaver = room == null ? null : room.memberOf(client);
        if (leaver != null) {
            boolean wasInviter = room.members.get(0) == leaver;
            room.members.remove(leaver);
            room.room.participants.remove(leaver.participant);
            room.room.participantIdByPlayer.remove(client.getPlayerId());
            final List<String> left = Collections.singletonList(leaver.participant.getParticipantId());
            final Room live = room.room;
            for (final Member other : room.members) {
                post(new Runnable() {
                    public void run() {
                        RoomStatusUpdateListener status = other.config.roomStatusListener;
                        if (status != null) {
                            status.onPeersDisconnected(live, left);
                            status.onPeerLeft(live, left);
                        }
                    }
                });
            }
            if (wasInviter) {
                for (Map.Entry<String, String> open : room.openInvitations.entrySet()) {
                    final String invitationId = open.getKey();
                    GoogleApiClient inviteeClient = GoogleApiClient.forPlayer(open.getValue());
                    final OnInvitationReceivedListener invitee = inviteeClient == null ? null : inviteeClient.getInvitationListener();
                    if (invitee != null) {
                        post(new Runnable() {
                            public void run() {
                                invitee.onInvitationRemoved(invitationId);
                            }
                        });
                    }
                }
                room.openInvitations.clear();
            }
            if (room.members.isEmpty()) {
                rooms.remove(room);
            }
        }
        post(new Runnable() {
            public void run() {
                listener.onLeftRoom(GamesStatusCodes.STATUS_OK, roomId);
            }
        });
    }
}
