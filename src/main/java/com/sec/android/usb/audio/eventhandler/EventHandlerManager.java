/*
 * Keeps a registry of event handlers and delivers events to them by id. Callers register a handler
 * with its listener through add, then call an invokeSelfListener overload, which builds a Message
 * and queues it on every registered handler whose id matches; each handler later runs the callback
 * on its own Looper thread. One lock guards the list in every method, and exceptions inside are
 * printed and swallowed, so a failed call returns normally.
 */
package com.sec.android.usb.audio.eventhandler;

import android.os.Message;

import com.sec.android.usb.audio.util.SLog;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class EventHandlerManager {
    private static final String TAG = "EventHandlerManager";

    /**
     * Duplicates are allowed: a handler added twice receives each event twice.
     */
    private final ArrayList<BaseEventHandler> mEventHandlerList = new ArrayList<>();
    /**
     * Reentrant, so the same thread may re-enter while holding it; sendMessage only queues, so no
     * listener code runs under the lock.
     */
    private final Lock mLock = new ReentrantLock();

    public EventHandlerManager() {
    }

    public void add(BaseEventHandler child, BaseEventListener listener) {
        this.mLock.lock();

        try {
            // The listener is set first, so a ClassCastException from a mismatched listener type
            // skips the add and the handler is never listed.
            child.setListener(listener);
            this.mEventHandlerList.add(child);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.mLock.unlock();
        }

    }

    public void remove(BaseEventHandler child) {
        this.mLock.lock();

        try {
            // Removes only the first occurrence; ret is false when the handler was not listed.
            boolean ret = this.mEventHandlerList.remove(child);
            SLog.d(TAG, "[remove] ret : " + ret + ", current size : " + this.mEventHandlerList.size());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.mLock.unlock();
        }

    }

    public void removeAll() {
        this.mLock.lock();

        try {
            // Messages already queued on a handler are still delivered after it leaves the list.
            this.mEventHandlerList.clear();
            SLog.d(TAG, "[removeAll] current size : " + this.mEventHandlerList.size());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.mLock.unlock();
        }
    }

    /**
     * Shorthand that sends arg1 and arg2 as 0.
     */
    public void invokeSelfListener(int eventHandlerId, int message) {
        this.invokeSelfListener(eventHandlerId, message, 0, 0);
    }

    public void invokeSelfListener(int eventHandlerId, int message, int arg1) {
        this.invokeSelfListener(eventHandlerId, message, arg1, 0);
    }

    /**
     * Unlike the other overloads this one logs nothing and leaves arg1 and arg2 at 0.
     */
    public void invokeSelfListener(int eventHandlerId, int message, Object object) {
        this.mLock.lock();

        try {
            // The size is read once; the held lock keeps the list from changing during the loop.
            int size = this.mEventHandlerList.size();

            for(int i = 0; i < size; ++i) {
                BaseEventHandler eventHandler = this.mEventHandlerList.get(i);
                if (eventHandler != null && eventHandler.getId() == eventHandlerId) {
                    // Each matching handler needs its own Message, because one Message can sit in
                    // only one queue at a time.
                    Message msg = new Message();
                    msg.what = message;
                    msg.obj = object;
                    eventHandler.sendMessage(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.mLock.unlock();
        }

    }

    /**
     * Example: invokeSelfListener(EVENT_ID_CONNECTION_STATUS, MESSAGE_CONNECTED) arrives here with
     * both arguments 0; each handler with id 1 gets what 1, and ConnectionStatusEventHandler then
     * calls connected().
     */
    public void invokeSelfListener(int eventHandlerId, int message, int arg1, int arg2) {
        SLog.d(TAG, "[invokeSelfListener] eventHandlerId : " + eventHandlerId + ", message : " + message + ", arg1 : " + arg1 + ", arg2 : " + arg2);
        this.mLock.lock();

        try {
            int size = this.mEventHandlerList.size();

            for(int i = 0; i < size; ++i) {
                BaseEventHandler eventHandler = this.mEventHandlerList.get(i);
                if (eventHandler != null && eventHandler.getId() == eventHandlerId) {
                    Message msg = new Message();
                    msg.what = message;
                    msg.arg1 = arg1;
                    msg.arg2 = arg2;
                    eventHandler.sendMessage(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.mLock.unlock();
        }

    }

    /**
     * A String second argument picks this overload over the Object one at compile time; both put
     * the value in obj.
     */
    public void invokeSelfListener(int eventHandlerId, int message, int arg1, String arg2) {
        SLog.d(TAG, "[invokeSelfListener] eventHandlerId : " + eventHandlerId + ", message : " + message + ", arg1 : " + arg1 + ", arg2 : " + arg2);
        this.mLock.lock();

        try {
            int size = this.mEventHandlerList.size();

            for(int i = 0; i < size; ++i) {
                BaseEventHandler eventHandler = this.mEventHandlerList.get(i);
                if (eventHandler != null && eventHandler.getId() == eventHandlerId) {
                    Message msg = new Message();
                    msg.what = message;
                    msg.arg1 = arg1;
                    msg.obj = arg2;
                    eventHandler.sendMessage(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.mLock.unlock();
        }

    }

    public void invokeSelfListener(int eventHandlerId, int message, int arg1, Object arg2) {
        // String concatenation calls arg2's toString, or prints null when arg2 is null.
        SLog.d(TAG, "[invokeSelfListener] eventHandlerId : " + eventHandlerId + ", message : " + message + ", arg1 : " + arg1 + ", arg2 : " + arg2);
        this.mLock.lock();

        try {
            int size = this.mEventHandlerList.size();

            for(int i = 0; i < size; ++i) {
                BaseEventHandler eventHandler = this.mEventHandlerList.get(i);
                if (eventHandler != null && eventHandler.getId() == eventHandlerId) {
                    Message msg = new Message();
                    msg.what = message;
                    msg.arg1 = arg1;
                    msg.obj = arg2;
                    eventHandler.sendMessage(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.mLock.unlock();
        }

    }

    /**
     * Fills all three payload fields: arg1, arg2 and obj.
     */
    public void invokeSelfListener(int eventHandlerId, int message, int arg1, int arg2, String arg3) {
        SLog.d(TAG, "[invokeSelfListener] eventHandlerId : " + eventHandlerId + ", message : " + message + ", arg1 : " + arg1 + ", arg2 : " + arg2 + ", arg3 : " + arg3);
        this.mLock.lock();

        try {
            int size = this.mEventHandlerList.size();

            for(int i = 0; i < size; ++i) {
                BaseEventHandler eventHandler = this.mEventHandlerList.get(i);
                if (eventHandler != null && eventHandler.getId() == eventHandlerId) {
                    Message msg = new Message();
                    msg.what = message;
                    msg.arg1 = arg1;
                    msg.arg2 = arg2;
                    msg.obj = arg3;
                    eventHandler.sendMessage(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.mLock.unlock();
        }

    }
}
