/*
 * Keeps a process-wide cache of the user's address-book phone numbers and of the server's records
 * for registered contacts and groups, keyed by numbers packed into longs. The constructor reloads
 * the server records from two JSON files, starts an address-book scan and listens for contact
 * changes. Each scan runs as a background task, compares the result with the previous map, queues
 * new numbers in uncheckedNumbers and asks for a remote check. The remote check posts the queued
 * numbers, or on a full check every known number, rebuilds the remote maps from the reply, saves
 * them and reports the differences to observers. Both kinds of update are driven by Handler
 * runnables posted at uptime-based times with minimum gaps and failure backoff, and incoming
 * messages feed new conversation numbers and group data in once the first scan has ended.
 */
package com.valterio.pext;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.valterio.pext.model.Contact;
import com.valterio.pext.model.Group;
import com.valterio.pext.model.GroupAddOperation;
import com.valterio.pext.model.GroupOperation;
import com.valterio.pext.model.JsonModelException;
import com.valterio.pext.model.JsonUtil;
import com.valterio.pext.model.LocalContact;
import com.valterio.pext.model.Message;
import com.valterio.pext.model.PextMessage;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactsDatabase implements MessageDatabase.Observer {
  /**
   * Runs once, from the static field below, so the Handler is bound to the looper of the thread
   * that first loads the class, and every posted update runs on that thread.
   */
  ContactsDatabase() {
    this.localData = Maps.newHashMap();
    this.uncheckedNumbers = Sets.newHashSet();
    this.allConversationNumbers = Sets.newHashSet();
    this.observerList = ObserverListUtil.createObserverList(Observer.class);
    this.addressBookIsOutOfDate = true;
    this.handler = new Handler();

    File file = remoteDataFile();
    remoteData = Maps.newHashMap();
    if (file.exists()) {
      // Each file holds one JSON object whose keys are decimal numbers (or group ids) and whose
      // values are serialized models, the format writeRemoteDataToFile produces. A read or parse
      // error is only logged, so entries read before the failure are kept and the rest start
      // empty.
      try {
        JSONObject json = JsonUtil.objectFromFile(file);
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
          String key = it.next();
          JSONObject dictionary = (JSONObject) json.get(key);
          Contact contact = JsonUtil.createModelFromJsonObject(Contact.class, dictionary);
          remoteData.put(Long.parseLong(key), contact);
        }
      } catch (IOException e) {
        Log.e("", "Failed to read contacts from file: " + file, e);
      } catch (JsonModelException e) {
        Log.e("", "Failed to parse JSON in contacts database file", e);
      } catch (JSONException e) {
        Log.e("", "Failed to parse JSON in contacts database file", e);
      }
    }

    file = remoteGroupDataFile();
    remoteGroupData = Maps.newHashMap();

    if (file.exists()) {
      try {
        JSONObject json = JsonUtil.objectFromFile(file);

        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
          String key = it.next();
          JSONObject dictionary = (JSONObject) json.get(key);
          Group group = JsonUtil.createModelFromJsonObject(Group.class, dictionary);
          remoteGroupData.put(Long.parseLong(key), group);
        }
      } catch (IOException e) {
        Log.e("", "Failed to read groups from file: " + file, e);
      } catch (JsonModelException e) {
        Log.e("", "Failed to parse JSON in groups database file", e);
      } catch (JSONException e) {
        Log.e("", "Failed to parse JSON in groups database file", e);
      }
    }

    // The last full check is kept in preferences as wall-clock milliseconds so the hourly
    // full-check rule survives restarts. The default of 0 makes the first check after install a
    // full one.
    this.lastRemoteInfoAllUpdate = SharedPreferencesUtil.getDefaultSharedPreferences().getLong(LAST_REMOTE_INFO_UPDATE, 0);
    this.lastLocalInfoUpdate = SystemClock.uptimeMillis();
    // Stamping the attempt time now means the first scheduled remote request waits at least 10
    // seconds (1 << 0 = 1, times 10 s) after construction. addressBookIsOutOfDate is true, so the
    // call below starts the first scan directly, without a timer.
    this.lastRemoteUpdateAttempt = SystemClock.uptimeMillis();
    maybeUpdateLocalDataFromAddressBook();

    // Any change under the phone data URI, descendants included, marks the book stale, and the
    // observer's callbacks run on the handler's thread.
    Application.getDefaultApplicationContext().getContentResolver()
        .registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true, new ContentObserver(handler) {
      @Override
      public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        addressBookDidChange();
      }
    });
  }

  /**
   * Eager singleton: the constructor and its file reads run when the class initializes.
   */
  private static final ContactsDatabase contactsDatabase = new ContactsDatabase();
  private static final String LAST_REMOTE_INFO_UPDATE = "last_remote_info_update";

  public static ContactsDatabase sharedDatabase() {
    return ContactsDatabase.contactsDatabase;
  }

  /**
   * Address-book numbers from the last finished scan. The whole map is replaced in onPostExecute
   * and never edited in place.
   */
  private Map<Long, LocalContact> localData;
  /**
   * Server contact records keyed by number, rebuilt after each remote reply and mirrored to the
   * contactsRemoteData file.
   */
  private Map<Long, Contact> remoteData;
  private Map<Long, Group> remoteGroupData;
  /**
   * Numbers waiting for a partial remote check: new address-book numbers and unknown conversation
   * partners. Entries are cleared only after a successful reply to a request that included them.
   */
  private Set<Long> uncheckedNumbers;
  /**
   * Everyone the user has received messages from, plus the user's own number once registered. It
   * only grows and is added to every full check.
   */
  private Set<Long> allConversationNumbers;
  private ObserverList<Observer> observerList;

  private boolean isUpdatingFromAddressBook;
  private boolean addressBookIsOutOfDate;
  /**
   * Smallest interval requested while a scan runs, or -1 when none was requested; it is read when
   * the scan ends.
   */
  private float localReupdateInterval;
  /**
   * Uptime in ms at which localUpdate was posted; meaningful only while localUpdate is non-null.
   */
  private long localUpdateTimerScheduledTime;
  private Runnable localUpdate;

  private boolean isUpdatingRemoteData;
  /**
   * Set to 3600 seconds when each remote request starts and lowered by schedule requests made
   * during it. After a success it is the delay before the next request.
   */
  private float reupdateInterval;
  private long remoteUpdateTimerScheduledTime;
  private Runnable remoteUpdate;

  /**
   * Drives the backoff in the error handler and the floor in earliestAllowedRemoteUpdate, and is
   * reset to 0 on success.
   */
  private int consecutiveRemoteUpdateFailures;

  private Handler handler;

  private boolean hasSentFirstLaunchAnalytics;
  private boolean hasLoadedConversations;

  /**
   * Wall-clock ms of the last successful full check; the two fields below hold uptime ms of the
   * last local update or successful reply, and of the last remote reply of either kind.
   */
  private long lastRemoteInfoAllUpdate;
  private long lastLocalInfoUpdate;
  private long lastRemoteUpdateAttempt;

  public Set<Long> allNumbersWithRemoteInfo() {
    // Returns a copy, so callers may edit it without touching the cache.
    return Sets.newHashSet(remoteData.keySet());
  }

  public Set<Long> allOtherNumbersWithRemoteInfo() {
    Set<Long> numbers = null;
    // Developers get the full set; other users do not see their own number or the one from
    // PextOwl.phoneNumber().
    if (Developer.isCurrentUserDeveloper()) {
      numbers = allNumbersWithRemoteInfo();
    } else {
      numbers = allNumbersWithRemoteInfo();
      numbers.remove(PextOwl.phoneNumber());
      numbers.remove(Account.userAccount().phoneNumber());
    }
    return numbers;
  }

  public Set<Long> allNumbersWithLocalInfo() {
    // Returns a live view of the current map's keys. After the next scan replaces localData, the
    // view still shows the old map.
    return localData.keySet();
  }

  public Set<Long> allGroupIdsWithRemoteInfo() {
    // Live view of the group map. setGroup changes it, but once a remote reply swaps in a new map
    // it no longer follows the cache.
    return remoteGroupData.keySet();
  }

  public long lastLocalInfoUpdate() {
    return lastLocalInfoUpdate;
  }

  public long lastRemoteInfoUpdate() {
    return lastRemoteInfoAllUpdate;
  }

  public LocalContact localContactForPhoneNumber(long number) {
    return localData.get(number);
  }

  public LocalContact localContactForPhoneNumber(String countryCode, String nationalNumber) {
    // Packs the two parts with the same longRepresentation the scan uses for keys, so lookups
    // match stored entries.
    long number = PextPhoneNumberUtil.longRepresentation(countryCode, nationalNumber);
    return localContactForPhoneNumber(number);
  }

  public Contact contactForPhoneNumber(long number) {
    return remoteData.get(number);
  }

  public Contact contactForPhoneNumber(String countryCode, String nationalNumber) {
    long number = PextPhoneNumberUtil.longRepresentation(countryCode, nationalNumber);
    return contactForPhoneNumber(number);
  }

  public Group groupForGroupId(long groupId) {
    return remoteGroupData.get(groupId);
  }

  public boolean isUpdatingFromAddressBook() {
    return isUpdatingFromAddressBook;
  }

  public boolean isUpdatingRemoteData() {
    return isUpdatingRemoteData;
  }

  /**
   * Starts a scan only when one is needed and none is running. Setting localReupdateInterval to -1,
   * which no request uses, lets requests that arrive during this run be seen when it ends.
   */
  private void maybeUpdateLocalDataFromAddressBook() {
    boolean shouldUpdateLocalData = addressBookIsOutOfDate && !isUpdatingFromAddressBook;
    if (shouldUpdateLocalData) {
      // Cleared before the scan so that a change reported during it sets the flag again and earns
      // another scan.
      addressBookIsOutOfDate = false;
      isUpdatingFromAddressBook = true;
      localReupdateInterval = -1f;
      // A pending timed scan is dropped because this run already covers it.
      if (localUpdate != null) {
        handler.removeCallbacks(localUpdate);
        localUpdate = null;
      }
      AsyncTask<Void, Void, Object> task = new UpdateLocalDataTask();
      task.execute();
    }
  }

  /**
   * Sends one contacts request at a time and only for a registered account. A call made while a
   * request is in flight does nothing, so the reply handlers must post the next timer.
   */
  public void updateRemoteDataAll(boolean updateAll) {
    if (!isUpdatingRemoteData && Account.userAccount().isRegistered()) {
      // This may start an address-book scan, but the scan is asynchronous, so this request uses
      // localData as it is now.
      maybeUpdateLocalDataFromAddressBook();

      final Set<Long> checkedNumbers;
      // A full check sends every address-book number plus every conversation number. It runs when
      // asked for or an hour after the last one, timed in wall-clock milliseconds because that
      // time is kept across starts. Otherwise only numbers queued in uncheckedNumbers are sent.
      final boolean isAllUpdate = updateAll || System.currentTimeMillis() - lastRemoteInfoAllUpdate >= 3600 * 1000;
      if (isAllUpdate) {
        checkedNumbers = new HashSet<Long>(localData.keySet());
        checkedNumbers.addAll(allConversationNumbers);
      } else {
        checkedNumbers = new HashSet<Long>(uncheckedNumbers);
      }

      isUpdatingRemoteData = true;
      // Default one-hour gap before the next partial check; calls to
      // scheduleRemoteUpdateAsEarlyAsIntervalFromNow during the request can shrink it.
      reupdateInterval = 3600;
      // Any queued timer is dropped; the reply handlers post the next one.
      if (remoteUpdate != null) {
        handler.removeCallbacks(remoteUpdate);
        remoteUpdate = null;
      }

      Log.d("", "Contacts are updating");
      Requests.registeredContactsRequest(checkedNumbers, new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
          Log.d("", "Contacts update succeeded" + response);
          List<Contact> allFetchedContacts = null;
          try {
            allFetchedContacts =
                JsonUtil.createModelArrayFromJsonArray(Contact.class, response.getJSONArray("contacts"));
          } catch (JSONException e) {
            // A reply without a valid contacts or groups array is treated as impossible and
            // crashes.
            throw new AssertionError(e);
          } catch (JsonModelException e) {
            throw new AssertionError(e);
          }
          // Works on a copy so that remoteData stays intact until the new map is complete. Numbers
          // outside checkedNumbers keep their old records.
          Map<Long, Contact> localRemoteData = Maps.newHashMap(remoteData);
          Set<Long> updatedNames = Sets.newHashSet();
          Set<Long> updatedProfilePictures = Sets.newHashSet();
          Set<Long> addedNums = Sets.newHashSet();

          // drop every checked number; only the ones the server returns are put back below
          for (long number : checkedNumbers) {
            localRemoteData.remove(number);
          }

          // checked numbers that were known before; any that are not returned again count as removed
          Set<Long> removedNums = Sets.newHashSet(checkedNumbers);
          removedNums.retainAll(remoteData.keySet());

          // For example, with remoteData {A, B}, checkedNumbers {A, B, C} and a reply of A with a
          // new name plus C, the result is {A, C}, updatedNames {A}, removedNums {B} and addedNums
          // {C}.
          for (Contact loopContact : allFetchedContacts) {
            // Records are keyed by parsing their num string, so a returned number that was not
            // checked is stored too.
            long loopPhoneNumber = PextPhoneNumberUtil.phoneNumberForString(loopContact.num);
            Contact oldContact = remoteData.get(loopPhoneNumber);
            if (oldContact != null) {
              removedNums.remove(loopPhoneNumber);
              if (!oldContact.name.equals(loopContact.name)) {
                updatedNames.add(loopPhoneNumber);
              }
              if (!oldContact.ppid.equals(loopContact.ppid)) {
                updatedProfilePictures.add(loopPhoneNumber);
              }
              localRemoteData.put(loopPhoneNumber, loopContact);
            } else {
              localRemoteData.put(loopPhoneNumber, loopContact);
              addedNums.add(loopPhoneNumber);
            }
          }

          remoteData = Maps.newHashMap(localRemoteData);
          writeRemoteDataToFile();

          List<Group> allFetchedGroups = null;
          try {
            allFetchedGroups = JsonUtil.createModelArrayFromJsonArray(Group.class, response.getJSONArray("groups"));
          } catch (JSONException e) {
            throw new AssertionError(e);
          } catch (JsonModelException e) {
            throw new AssertionError(e);
          }
          // Unlike contacts, the group map is rebuilt from the reply alone, so any known group the
          // server does not return is dropped.
          Map<Long, Group> localRemoteGroupData = Maps.newHashMap();
          Set<Long> updatedGroupNames = Sets.newHashSet();
          Set<Long> updatedGroupProfilePictures = Sets.newHashSet();
          Set<Long> updatedGroupUsers = Sets.newHashSet();
          Set<Long> addedGroupIds = Sets.newHashSet();

          for (Group group : allFetchedGroups) {
            Group oldGroup = remoteGroupData.get(group.id);
            if (oldGroup != null) {
              // Removing matched ids from the old map leaves only the groups missing from the
              // reply, and those become removedGroupIds below.
              remoteGroupData.remove(group.id);
              if (!oldGroup.name.equals(group.name)) {
                updatedGroupNames.add(group.id);
              }
              // Members count as changed when the sizes differ or any new member is missing from
              // the old list.
              if (oldGroup.users.size() != group.users.size() || !oldGroup.users.containsAll(group.users)) {
                updatedGroupUsers.add(group.id);
              }
              if (oldGroup.ppid != group.ppid) {
                updatedGroupProfilePictures.add(group.id);
              }
              localRemoteGroupData.put(group.id, group);
            } else {
              localRemoteGroupData.put(group.id, group);
              addedGroupIds.add(group.id);
            }
          }

          Set<Long> removedGroupIds = remoteGroupData.keySet();
          remoteGroupData = localRemoteGroupData;
          writeRemoteGroupDataToFile();

          // Only the numbers that were sent are cleared. Numbers queued while the request was in
          // flight stay for the next check.
          uncheckedNumbers.removeAll(checkedNumbers);

          if (isAllUpdate) {
            lastRemoteInfoAllUpdate = System.currentTimeMillis();
            SharedPreferencesUtil.getDefaultSharedPreferences().edit()
                .putLong(LAST_REMOTE_INFO_UPDATE, lastRemoteInfoAllUpdate)
                .commit();
          }
          // Setting lastLocalInfoUpdate here also pushes the next timed scan to at least 10
          // seconds after this reply.
          lastLocalInfoUpdate = SystemClock.uptimeMillis();
          lastRemoteUpdateAttempt = SystemClock.uptimeMillis();
          consecutiveRemoteUpdateFailures = 0;
          isUpdatingRemoteData = false;
          // The flag was cleared just above, so this uses reupdateInterval as it stands: normally
          // 3600 s, or less if a schedule request came in while this request ran.
          scheduleRemoteUpdateAsEarlyAsIntervalFromNow(reupdateInterval);

          // Observers are told only after both maps and both files are updated, so they read the
          // new data.
          Observer observer = observerList.proxy();
          observer.didChangeRemoteInfo(ContactsDatabase.this, updatedNames, updatedProfilePictures, removedNums,
              addedNums);
          observer.didChangeRemoteGroupInfo(ContactsDatabase.this, updatedGroupNames, updatedGroupProfilePictures,
              updatedGroupUsers, removedGroupIds, addedGroupIds);

          Map<String, Object> properties = ImmutableMap.<String, Object>builder()
              .put("checked", checkedNumbers.size())
              .put("found", allFetchedContacts.size())
              .build();
          AnalyticsUtil.track("ContactsUpdateSucceeded", properties, true);
          AnalyticsUtil.getMixpanel().getPeople().set("PextContacts", allFetchedContacts.size());
          AnalyticsUtil.getMixpanel().getPeople().set("Groups", allFetchedGroups.size());

          // Recorded once per install through a preference flag. The count leaves out the user's
          // own number and the PextOwl number when the server returned them.
          if (!SharedPreferencesUtil.getDefaultSharedPreferences().getBoolean("HasRecordedInitialPextContacts", false)){
            SharedPreferencesUtil.getDefaultSharedPreferences().edit()
                .putBoolean("HasRecordedInitialPextContacts", true)
                .commit();
            int count = allFetchedContacts.size();
            if (remoteData.containsKey(PextOwl.phoneNumber())) {
              count--;
            }
            if (remoteData.containsKey(Account.userAccount().phoneNumber())) {
              count--;
            }
            AnalyticsUtil.getMixpanel().getPeople().set("InitialPextContacts2", count);
          }

          // Once per process, because the flag is kept in memory only.
          if (!hasSentFirstLaunchAnalytics) {
            hasSentFirstLaunchAnalytics = true;
            properties = ImmutableMap.<String, Object>builder()
                .put("count", allNumbersWithRemoteInfo().size())
                .build();
            AnalyticsUtil.track("ContactsInitialized", properties, true);
          }
        }
      }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          Log.d("", "Contacts update failed" + error);
          lastRemoteUpdateAttempt = SystemClock.uptimeMillis();
          consecutiveRemoteUpdateFailures++;
          // Backoff is 1 << failures capped at 64, times 10 seconds, and never above
          // reupdateInterval. For example, 1, 2 and 3 failures give 20, 40 and 80 seconds, and six
          // or more give 640.
          int localConsecutiveFailures = Math.min((1 << consecutiveRemoteUpdateFailures), 64);
          scheduleRemoteUpdateAsEarlyAsIntervalFromNow(Math.min(localConsecutiveFailures * 10, reupdateInterval));

          // The schedule call above ran while the flag was still set, so it also lowered
          // reupdateInterval; the next request resets it to 3600.
          isUpdatingRemoteData = false;
          observerList.proxy().didFailToUpdateRemoteData(ContactsDatabase.this);

          AnalyticsUtil.trackFailedRequest("ContactsUpdate", error);
        }
      });
    }
  }

  /**
   * Rewrites the whole file from remoteData in the format the constructor reads. A serialization
   * error crashes; a write error is only logged and leaves the in-memory map as it is.
   */
  private void writeRemoteDataToFile() {
    JSONObject subcontent = new JSONObject();
    for (Long key : remoteData.keySet()) {
      try {
        subcontent.put(key.toString(), JsonUtil.createJSONObjectFromModel(remoteData.get(key)));
      } catch (JsonModelException e) {
        throw new AssertionError(e);
      } catch (JSONException e) {
        throw new AssertionError(e);
      }
    }

    try {
      JsonUtil.objectToFile(subcontent, remoteDataFile());
    } catch (IOException e) {
      Log.e("", "Failed to save remoteData to file", e);
    }
  }

  /**
   * Group counterpart of writeRemoteDataToFile, with the same format and the same error handling.
   */
  private void writeRemoteGroupDataToFile() {
    JSONObject subcontent = new JSONObject();
    for (Long key : remoteGroupData.keySet()) {
      try {
        subcontent.put(key.toString(), JsonUtil.createJSONObjectFromModel(remoteGroupData.get(key)));
      } catch (JsonModelException e) {
        throw new AssertionError(e);
      } catch (JSONException e) {
        throw new AssertionError(e);
      }
    }

    try {
      JsonUtil.objectToFile(subcontent, remoteGroupDataFile());
    } catch (IOException e) {
      Log.e("", "Failed to save remoteGroupData to file", e);
    }
  }

  /**
   * Whole seconds between two dates; the millisecond difference is truncated before the absolute
   * value is taken.
   */
  private float intervalBetweenDates(Date first, Date second) {
    return Math.abs((first.getTime() - second.getTime()) / 1000L);
  }

  public void addObserver(Observer observer) {
    observerList.addObserver(observer);
  }

  public void removeObserver(Observer observer) {
    observerList.removeObserver(observer);
  }

  /**
   * Called on the handler's thread by the content observer, and the scan still waits for the
   * 10-second floor. For example, a change at uptime 52,000 ms after a scan ended at 50,000 ms is
   * posted for 60,000 ms.
   */
  private void addressBookDidChange() {
    addressBookIsOutOfDate = true;
    scheduleLocalUpdateAsEarlyAsIntervalFromNow(0f);
  }

  private Date dateWithTimeIntervalSinceNow(float interval) {
    Date now = new Date();
    // Adds interval seconds to now; fractions are kept down to the millisecond.
    return new Date((long) (now.getTime() + 1000 * interval));
  }

  /**
   * Floor for a remote request: the last reply plus 10, 20 or 30 seconds for 0, 1, or 2 and more
   * consecutive failures, since 1 << failures is capped at 3.
   */
  private long earliestAllowedRemoteUpdate() {
    int localConsecutiveFailures = Math.min((1 << consecutiveRemoteUpdateFailures), 3);
    long lastAllowedTime = lastRemoteUpdateAttempt + localConsecutiveFailures * 10 * 1000;
    return lastAllowedTime;
  }

  private Date latestDate(Date date1, Date date2) {
    return date1.after(date2) ? date1 : date2;
  }

  /**
   * Merges requests into one timer. The target is now plus interval seconds, raised to the backoff
   * floor, and a pending timer is replaced only when the new time is the same or earlier, so a
   * later request never delays an earlier one. Times are uptime ms, the base that postAtTime
   * expects.
   */
  private void scheduleRemoteUpdateAsEarlyAsIntervalFromNow(float interval) {
    // While a request is in flight the interval is also remembered, because a successful reply
    // reschedules with reupdateInterval.
    if (isUpdatingRemoteData) {
      reupdateInterval = Math.min(reupdateInterval, interval);
    }

    long desiredScheduleTime = (long) (SystemClock.uptimeMillis() + 1000 * interval);
    long allowedScheduleTime = Math.max(desiredScheduleTime, earliestAllowedRemoteUpdate());

    if (remoteUpdate == null || remoteUpdateTimerScheduledTime >= allowedScheduleTime) {
      if (remoteUpdate != null) {
        handler.removeCallbacks(remoteUpdate);
      }
      remoteUpdate = new Runnable() {
        @Override
        public void run() {
          Log.d("", "Contacts remoteUpdate Runnable");
          // Cleared first so that schedule calls made during the request see no pending timer.
          remoteUpdate = null;
          updateRemoteDataAll(false);
        }
      };
      Log.d("", "Contacts scheduling remote update.");
      handler.postAtTime(remoteUpdate, allowedScheduleTime);
      remoteUpdateTimerScheduledTime = allowedScheduleTime;
    }
  }

  private long earliestAllowedLocalUpdate() {
    // Scans are spaced at least 10 seconds after the last local update or successful remote reply.
    long lastAllowedTime = lastLocalInfoUpdate + 10000;  // 10 seconds from the last update
    return lastAllowedTime;
  }

  /**
   * Uses the same merging as the remote timer: now plus interval seconds, raised to the 10-second
   * floor, replacing a pending timer only for an equal or earlier time. The timer starts a scan
   * only if the address book was marked stale by then.
   */
  public void scheduleLocalUpdateAsEarlyAsIntervalFromNow(float interval) {
    if (isUpdatingFromAddressBook) {
      // remember the request so the running update schedules another one when it finishes
      if (localReupdateInterval < 0) {
        localReupdateInterval = interval;
      } else {
        localReupdateInterval = Math.min(localReupdateInterval, interval);
      }
    }

    long desiredScheduleTime = (long) (SystemClock.uptimeMillis() + 1000 * interval);
    long allowedScheduleTime = Math.max(desiredScheduleTime, earliestAllowedLocalUpdate());

    if (localUpdate == null || localUpdateTimerScheduledTime >= allowedScheduleTime) {
      if (localUpdate != null) {
        handler.removeCallbacks(localUpdate);
      }
      localUpdate = new Runnable() {
        @Override
        public void run() {
          localUpdate = null;
          maybeUpdateLocalDataFromAddressBook();
        }
      };
      handler.postAtTime(localUpdate, allowedScheduleTime);
      localUpdateTimerScheduledTime = allowedScheduleTime;
    }
  }

  /**
   * Upserts one server contact, saves the file and reports the change. A changed name or ppid
   * marks an update and a new number an addition; the removed set is always empty.
   */
  public void setContact(Contact contact, long number) {
    Set<Long> updatedNames = Sets.newHashSet();
    Set<Long> updatedProfilePictures = Sets.newHashSet();
    Set<Long> addedNums = Sets.newHashSet();
    Contact oldContact = remoteData.get(number);
    if (oldContact != null) {
      remoteData.remove(number);
      if (!oldContact.name.equals(contact.name)) {
        updatedNames.add(number);
      }
      if (!oldContact.ppid.equals(contact.ppid)) {
        updatedProfilePictures.add(number);
      }
      remoteData.put(number, contact);
    } else {
      remoteData.put(number, contact);
      addedNums.add(number);
    }
    writeRemoteDataToFile();
    observerList.proxy().didChangeRemoteInfo(this, updatedNames, updatedProfilePictures, new HashSet<Long>(), addedNums);
  }

  /**
   * Group version of setContact. Membership is compared by size and containment, as in the remote
   * reply handler.
   */
  public void setGroup(Group group, long groupId) {
    Set<Long> updatedNames = Sets.newHashSet();
    Set<Long> updatedProfilePictures = Sets.newHashSet();
    Set<Long> updatedUsers = Sets.newHashSet();
    Set<Long> addedGroupIds = Sets.newHashSet();
    Group oldGroup = remoteGroupData.get(groupId);
    if (oldGroup != null) {
      remoteGroupData.remove(groupId);
      if (!oldGroup.name.equals(group.name)) {
        updatedNames.add(groupId);
      }
      if (oldGroup.users.size() != group.users.size() || !oldGroup.users.containsAll(group.users)) {
        updatedUsers.add(groupId);
      }
      if (oldGroup.ppid != group.ppid) {
        updatedProfilePictures.add(groupId);
      }
      remoteGroupData.put(groupId, group);
    } else {
      remoteGroupData.put(groupId, group);
      addedGroupIds.add(groupId);
    }
    writeRemoteGroupDataToFile();
    observerList.proxy().didChangeRemoteGroupInfo(this, updatedNames, updatedProfilePictures, updatedUsers,
        new HashSet<Long>(), addedGroupIds);
  }

  private static File remoteDataFile() {
    return new File(Application.getDefaultApplicationContext().getFilesDir(), "contactsRemoteData");
  }

  private static File remoteGroupDataFile() {
    return new File(Application.getDefaultApplicationContext().getFilesDir(), "contactsRemoteGroupData");
  }

  /**
   * Reacts to each new message. A received direct message queues an unknown sender for checking,
   * and any other message is handled as a group operation whose group and sender are stored.
   */
  @Override
  public void messageDatabaseDidAddMessage(MessageDatabase database, JSONObject messageJSON, long rowIndex,
      MessageDatabase.Progress progress) {
    Message message;
    try {
      // Messages that cannot be parsed are logged and ignored.
      message = JsonUtil.createModelFromJsonObject(Message.class, messageJSON);
    } catch (JsonModelException e) {
      Log.e("", "", e);
      return;
    }

    String conversationId = MessageUtil.getConversationId(message);

    if (message instanceof PextMessage) {
      long otherNumber;
      try {
        // Messages the user sent are skipped, so only received messages add partners.
        if (MessageUtil.isSentByYou(messageJSON)) {
          return;
        }
        otherNumber = MessageUtil.getOtherPartyFromJson(messageJSON);
      } catch (JSONException e){
        e.printStackTrace();
        throw new RuntimeException(e);
      }
      if (!allConversationNumbers.contains(otherNumber)) {
        allConversationNumbers.add(otherNumber);
      }
      // Queues only senders the server has no record for, and asks for a remote request now, still
      // bounded by the backoff floor.
      if (!remoteData.containsKey(otherNumber)) {
        uncheckedNumbers.add(otherNumber);
        scheduleRemoteUpdateAsEarlyAsIntervalFromNow(0f);
      }
    } else {
      long groupId = ConversationIds.getGroup(conversationId);
      // Every message that is not a PextMessage is read as a GroupOperation carrying its group and
      // sending contact.
      Group group = ((GroupOperation) message).group;
      Contact sender = ((GroupOperation) message).from_user;

      setGroup(group, groupId);
      setContact(sender, PextPhoneNumberUtil.phoneNumberForString(sender.num));

      // setGroup has just stored groupId, so this requests an address-book scan when the message
      // is a GroupAddOperation.
      if (!remoteGroupData.containsKey(groupId) || message instanceof GroupAddOperation) {
        scheduleLocalUpdateAsEarlyAsIntervalFromNow(0f);
      }
    }
  }

  @Override
  public void messageDatabaseDidUpdateProgress(MessageDatabase database, MessageDatabase.Progress progress,
      Set<Long> messageIds) {
    // intentionally left blank
  }

  @Override
  public void messageDatabaseDidRemoveMessagesWithIdentifiers(MessageDatabase database, Set<Long> messageIds) {
    // intentionally left blank
  }

  @Override
  public void messageDatabaseDidRemoveMessagesWithConversationId(MessageDatabase database, String conversationId) {
    // intentionally left blank
  }

  /**
   * Rebuilds localData off the main thread. onPreExecute copies the current map, doInBackground
   * reads every phone row and compares it with the copy, and onPostExecute swaps the result in and
   * reports the changes.
   */
  private class UpdateLocalDataTask extends AsyncTask<Void, Void, Object> {
    private Map<Long, LocalContact> oldLocalData;

    Map<Long, LocalContact> newLocalData;
    Set<Long> updatedNumberSet;
    Set<Long> addedNumberSet;
    Set<Long> removedNumberSet;

    @Override
    protected void onPreExecute(){
      Log.d("", "Contacts onPreExecute");
      // The copy is used up during the scan: matched numbers are removed from it, so what remains
      // becomes the removed set.
      oldLocalData = new HashMap<Long, LocalContact>(localData);
    }

    @Override
    protected Object doInBackground(Void...params) {
      Log.d("", "Contacts doInBackground");
      String accountCountryCode = PextPhoneNumberUtil.countryCodeForLong(Account.userAccount().phoneNumber());
      String defaultRegionCode = PextPhoneNumberUtil.defaultRegion();
      newLocalData = Maps.newHashMapWithExpectedSize(oldLocalData.size());
      updatedNumberSet = Sets.newHashSet();
      addedNumberSet = Sets.newHashSet();

      ContentResolver cr = Application.getDefaultApplicationContext().getContentResolver();
      Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
      boolean hasMorePhones = true;

      // Each row is one phone entry, so a contact with several numbers yields several entries.
      while (phones.moveToNext() && hasMorePhones) {
        int rawType = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
        // Fax, pager, telex, radio, ISDN and TTY entries are skipped; continue moves on to the
        // next row.
        switch (rawType) {
          case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
          case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
          case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
          case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
          case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
          case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
          case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
          case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
          case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
            continue;
          default:
            break;
        }

        String nationalNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        Phonenumber.PhoneNumber phoneNumber = null;
        try {
          // Parsed with the device's default region. On failure the national part stays empty and
          // the row is dropped below.
          phoneNumber = PhoneNumberUtil.getInstance().parse(nationalNumber, defaultRegionCode);
        } catch (NumberParseException e) {
          Log.d("", "Invalid number" + nationalNumber, e);
        }

        String countryCode = "";
        String parsedNationalNumber = "";
        if (phoneNumber != null) {
          if (phoneNumber.getCountryCode() != 0) {
            countryCode = Integer.valueOf(phoneNumber.getCountryCode()).toString();
          }
          parsedNationalNumber = Long.valueOf(phoneNumber.getNationalNumber()).toString();
        }

        if (countryCode.length() == 0) {
          // numbers without a country code are taken to be in the user's own country
          countryCode = accountCountryCode;
        }

        if (countryCode.length() > 0 && parsedNationalNumber.length() > 0) {
          long number = 0;
          try {
            // A number that fails to pack is reported to Crashlytics and left at 0, which drops
            // the row.
            number = PextPhoneNumberUtil.longRepresentation(countryCode, parsedNationalNumber);
          } catch (NumberFormatException e) {
            Crashlytics.log("Failed to parse contact number with country code: "+ countryCode + " national number: "+nationalNumber);
            Crashlytics.logException(e);
          }
          if (number != 0) {
            LocalContact person = new LocalContact();
            person.name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            person.phoneNumberLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(rawType);
            person.id = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
            person.lookupKey = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY));
            // A number listed on several rows keeps the last row's data. Its second occurrence no
            // longer finds an old entry, because the first removed it, so it is counted as added.
            newLocalData.put(number, person);
            LocalContact oldPerson = oldLocalData.get(number);
            if (oldPerson != null) {
              oldLocalData.remove(number);
              // A change in name, label resource, lookup key or row id marks the number as
              // updated.
              if (!oldPerson.name.equals(person.name) ||
                  oldPerson.phoneNumberLabel != person.phoneNumberLabel ||
                  !oldPerson.lookupKey.equals(person.lookupKey) ||
                  !oldPerson.id.equals(person.id)){
                updatedNumberSet.add(number);
              }
            } else {
              addedNumberSet.add(number);
            }
          }
        }
      }
      phones.close();
      // Whatever the scan did not match remains in the copy and counts as removed.
      removedNumberSet = oldLocalData.keySet();

      // on the first run, also collect the numbers of existing conversations
      if (!hasLoadedConversations) {
        if (Account.userAccount().isRegistered()) {
          allConversationNumbers.add(Account.userAccount().phoneNumber());
        }

        // Records the other party of each message from this MessageDatabase cursor that the user
        // did not send; a JSON error skips only that message.
        MessageDatabase.MessageCursor cursor = MessageDatabase.sharedDatabase()
            .mostRecentMessagesForEachConversationIdWithLimit(1000, 0);

        while (cursor.valid()) {
          JSONObject message = cursor.message();
          try {
            if (!MessageUtil.isSentByYou(message)) {
              long otherNumber = MessageUtil.getOtherPartyFromJson(message);
              allConversationNumbers.add(otherNumber);
            }
          } catch (JSONException e) {
            Log.e("", "", e);
          }
          cursor.moveToNext();
        }
      }
      Log.d("", "Contacts doInBackground finished");
      return new Object();
    }

    @Override
    protected void onPostExecute(Object result) {
      Log.d("", "Contacts onPostExecute");
      // onPostExecute runs on the main thread, after the background results are complete.
      localData = newLocalData;
      // First run only: every conversation partner is queued, and the database registers for new
      // messages only at this point, after the initial harvest.
      if (!hasLoadedConversations) {
        hasLoadedConversations = true;
        uncheckedNumbers.addAll(allConversationNumbers);
        MessageDatabase.sharedDatabase().addObserver(ContactsDatabase.this);
      }
      // New address-book numbers join the queue, and a non-empty queue asks for a remote request
      // at once, within the backoff floor.
      uncheckedNumbers.addAll(addedNumberSet);
      if (uncheckedNumbers.size() > 0) {
        scheduleRemoteUpdateAsEarlyAsIntervalFromNow(0f);
      }

      isUpdatingFromAddressBook = false;
      lastLocalInfoUpdate = SystemClock.uptimeMillis();

      // A request made during the scan left localReupdateInterval at 0 or more, so another timed
      // scan is posted; the next scan start resets it to -1.
      if (localReupdateInterval >= 0) {
        scheduleLocalUpdateAsEarlyAsIntervalFromNow(0.f);
      }

      observerList.proxy().didChangeLocalInfo(ContactsDatabase.this, updatedNumberSet, removedNumberSet, addedNumberSet);
    }
  }

  /**
   * Callbacks receive sets of phone numbers, or group ids for the group callback, and are fired
   * through the observer list's proxy.
   */
  public static interface Observer {
    public abstract void didChangeLocalInfo(ContactsDatabase db, Set<Long> updatedNumberSet, Set<Long> removedNumberSet,
        Set<Long> addedNumberSet);
    public abstract void didChangeRemoteInfo(ContactsDatabase db, Set<Long> updatedNamesRemoteNumberSet,
        Set<Long> updatedProfilePicturesNumberSet, Set<Long> removedFromPextNumberSet, Set<Long> addedToPextNumberSet);
    public abstract void didChangeRemoteGroupInfo(ContactsDatabase db, Set<Long> updatedNamesRemoteGroupIdSet,
        Set<Long> updatedProfilePictureGroupIdSet, Set<Long> updatedUsersGroupIdSet, Set<Long> removedFromPextGroupIdSet,
        Set<Long> addedToPextGroupIdSet);
    /**
     * Sent after the backoff timer is posted, so a retry is already pending.
     */
    public abstract void didFailToUpdateRemoteData(ContactsDatabase db);
  }

}
