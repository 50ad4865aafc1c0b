/*
 * Stand-in for the real backend (not the product's server): the in-memory state it keeps,
 * seeded from stubs/backend/seed.json, and the rules that change it. Billing stays a stand-in:
 * a payment that needs money is created and stays pending; nothing here marks it paid.
 */
package stubs.backend;

import com.google.gson.JsonObject;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

final class State {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static final class Device {
        int id; String uuid; String name; String model; String app; String createdAt; String lastSeen; boolean vpnOn;
    }

    static final class Account {
        long chatId; String fullName; String accessKey; String subKey; boolean premium; boolean trial;
        int planMonths; int expiresInDays; int deviceLimit; double balance; boolean autoRenewal; String card; String avatar;
        List<Device> devices = new ArrayList<>();
        transient LocalDateTime expiry;
        transient Set<String> revoked = new HashSet<>();
        transient Map<String, String[]> seen = new HashMap<>();      // uuid -> name, model, app of a device not yet in a slot
        transient List<Msg> messages = new ArrayList<>();
        transient Map<String, Msg> byKey = new HashMap<>();          // idempotency key -> message
        transient long operatorReadUpToId;

        boolean active() { return expiry.isAfter(LocalDateTime.now()); }
        Device device(String uuid) { return devices.stream().filter(d -> d.uuid.equals(uuid)).findFirst().orElse(null); }
    }

    static final class Term { int months; double price; }

    static final class Plan {
        String id; boolean isPremium; String name; int minDevices; int maxDevices; double deviceStep; List<Term> terms;

        Optional<Term> term(int months) { return terms.stream().filter(t -> t.months == months).findFirst(); }
    }

    static final class Node { int id; String name; String countryCode; String city; String host; int port; boolean premium; String params; }

    static final class Msg {
        long id; String sender; String type; String text; String fileName; String mimeType; long fileSize; int durationMs;
        String operatorName; boolean hasFile; long createdAt; boolean delivered; boolean read;
        transient byte[] file;
    }

    static final class Payment {
        String paymentId; String status = "pending"; double amount; String expiryDate; boolean isPremium; int devices;
        transient long chatId;
    }

    static final class Qr { String reqToken; long createdAt; Long approvedBy; }

    static final class Billing { boolean paymentsEnabled = true; boolean recurringEnabled; Integer salePercent; String paymentsNotice; }

    // Seeded
    String operatorName;
    Billing billing;
    List<Account> accounts;
    List<Plan> plans;
    List<Node> nodes;
    JsonObject update;
    JsonObject appConfig;

    // Kept while running
    transient int nextDeviceId = 1;
    transient long nextMessageId = 1;
    transient Map<String, Qr> qr = new LinkedHashMap<>();
    transient Map<String, Payment> payments = new LinkedHashMap<>();
    transient Map<String, String> diagnostics = new LinkedHashMap<>();

    /** Fills what the seed leaves relative or implicit. */
    State init() {
        LocalDateTime now = LocalDateTime.now().withNano(0);
        for (Account a : accounts) {
            a.expiry = now.plusDays(a.expiresInDays);
            for (Device d : a.devices) {
                d.id = nextDeviceId++;
                if (d.createdAt == null) d.createdAt = now.minusDays(30).format(TIME);
                if (d.app == null) d.app = "seed";
            }
        }
        return this;
    }

    Account byKey(String key) { return accounts.stream().filter(a -> a.accessKey.equals(key)).findFirst().orElse(null); }
    Account bySubKey(String key) { return accounts.stream().filter(a -> a.subKey.equalsIgnoreCase(key)).findFirst().orElse(null); }
    Account byChat(long chatId) { return accounts.stream().filter(a -> a.chatId == chatId).findFirst().orElse(null); }

    /** Puts the device in a slot when it has one or a slot is free; returns whether it holds one. */
    boolean register(Account a, String uuid, String name, String model, String app) {
        if (uuid == null || uuid.isEmpty()) return false;
        a.revoked.remove(uuid);
        Device d = a.device(uuid);
        if (d != null) {
            if (name != null) { d.name = name; d.model = model; d.app = app; }
            return true;
        }
        String[] known = name != null ? new String[] { name, model, app } : a.seen.getOrDefault(uuid, new String[] { "Device", null, app });
        if (a.devices.size() >= a.deviceLimit) {
            a.seen.put(uuid, known);
            return false;
        }
        d = new Device();
        d.id = nextDeviceId++; d.uuid = uuid; d.createdAt = LocalDateTime.now().format(TIME);
        d.name = known[0]; d.model = known[1]; d.app = known[2];
        a.devices.add(d);
        a.seen.remove(uuid);
        return true;
    }

    Msg addMessage(Account a, String sender, String type, String text) {
        Msg m = new Msg();
        m.id = nextMessageId++; m.sender = sender; m.type = type; m.text = text; m.createdAt = System.currentTimeMillis();
        m.delivered = true;
        if (sender.equals("operator")) m.operatorName = operatorName;
        a.messages.add(m);
        notifyAll();
        return m;
    }

    long latestId(Account a) { return a.messages.isEmpty() ? 0 : a.messages.get(a.messages.size() - 1).id; }

    Plan plan(boolean premium) { return plans.stream().filter(p -> p.isPremium == premium).findFirst().orElse(null); }

    /** Term price with the per-device surcharge, the way the app estimates it. */
    static double price(Plan p, int devices, double termPrice) {
        Term one = p.term(1).orElse(null);
        if (one == null) return Math.round(termPrice);
        return Math.round(termPrice * (p.deviceStep * Math.max(0, devices - p.minDevices) + one.price) / one.price);
    }

    static long daysLeft(Account a) {
        return Math.max(0, (long) Math.ceil(Duration.between(LocalDateTime.now(), a.expiry).toMinutes() / 1440.0));
    }
}
