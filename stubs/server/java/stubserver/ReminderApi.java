package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static stubserver.StubServer.obj;

/**
 * The stand-in server's endpoints for the calendar and parking jobs: each wallet's payment
 * reminders (list, save, update, delete), its parking vehicles (list, add, delete), the parking
 * fare of a vehicle type and the parking payment at a terminal.
 * Reminders and vehicles are kept in the wallet's account under "reminders" and "vehicles". The
 * vehicle types with their hourly fares and the parking terminals are seed data
 * ("tenaga_vehicle_types", "tenaga_terminals" in data-reminder.json).
 */
final class ReminderApi {

    static final List<String> REPEATS = Arrays.asList("never", "every_day", "every_week", "every_2_weeks",
            "every_month", "every_year");
    static final List<String> TX_TYPES = Arrays.asList("", "TX_CTOB", "TX_CUBP", "TX_CIMP");

    private ReminderApi() {
    }

    static void register(final StubServer s) {
        final AtomicInteger ids = new AtomicInteger(1000);

        // ---- reminders ----
        s.route("GET", "/api/v3/getreminders", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            JSONArray list = list(s, c.msisdn, "reminders");
            for (int i = 0; i < list.length(); i++) {
                reminderRoutes(s, list.getJSONObject(i).getInt("reminder_id"));
            }
            return StubServer.ok(obj("reminders", list));
        });
        s.route("POST", "/api/v3/savereminders", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            String problem = checkReminder(c.body);
            if (problem != null) {
                return new StubServer.Reply(422, obj("message", problem));
            }
            int id = ids.incrementAndGet();
            JSONObject reminder = fillReminder(obj("reminder_id", id, "user_id", c.msisdn), c.body);
            synchronized (s) {
                list(s, c.msisdn, "reminders").put(reminder);
            }
            reminderRoutes(s, id);
            return StubServer.ok(obj("message", "Reminder saved", "reminder_id", id));
        });

        // ---- parking vehicles ----
        s.route("GET", "/api/v3/tenaga/vehicles/list", c -> c.msisdn == null ? StubServer.unauthorized()
                : StubServer.ok(obj("vehicles", list(s, c.msisdn, "vehicles"))));
        s.route("POST", "/api/v3/tenaga/vehicles", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            String type = c.body.optString("vehicle_type");
            String number = c.body.optString("vehicle_number");
            if (vehicleType(s, type) == null) {
                return new StubServer.Reply(422, obj("message", "Unknown vehicle type"));
            }
            if (!number.matches("[A-Z]{2,3}[a-zA-Z0-9]{4,}")) {
                return new StubServer.Reply(422, obj("message", "Invalid vehicle number"));
            }
            synchronized (s) {
                JSONArray vehicles = list(s, c.msisdn, "vehicles");
                if (find(vehicles, "vehicle_number", number) >= 0) {
                    return new StubServer.Reply(409, obj("message", "The vehicle is already registered"));
                }
                int id = ids.incrementAndGet();
                vehicles.put(obj("id", id, "vehicle_type", type, "vehicle_number", number));
                return StubServer.ok(obj("message", "Vehicle added", "id", id));
            }
        });
        s.route("DELETE", "/api/v3/tenaga/vehicles", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            synchronized (s) {
                JSONArray vehicles = list(s, c.msisdn, "vehicles");
                int at = find(vehicles, "id", c.body.optInt("id", -1));
                if (at < 0) {
                    return new StubServer.Reply(404, obj("message", "No such vehicle"));
                }
                vehicles.remove(at);
            }
            return StubServer.ok(obj("message", "Vehicle deleted"));
        });

        // ---- parking fare and payment ----
        s.route("POST", "/api/v3/tenaga/fair", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            JSONObject type = vehicleType(s, c.body.optString("type"));
            return type == null ? new StubServer.Reply(404, obj("message", "Unknown vehicle type"))
                    : StubServer.ok(obj("data", obj("amount", type.getInt("fare"))));
        });
        s.route("POST", "/api/v3/payments/tenaga/institute", c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            if (!s.pinMatches(c.msisdn, c.body.optString("pin"))) {
                return refusal(WalletApi.WRONG_PIN, "The PIN you entered is incorrect.");
            }
            String terminal = c.body.optString("terminal_id").trim();
            if (!contains(s.data().optJSONArray("tenaga_terminals"), terminal)) {
                return refusal(404, "Unknown parking terminal " + terminal);
            }
            JSONArray vehicles = list(s, c.msisdn, "vehicles");
            int at = find(vehicles, "id", c.body.optInt("vehicle_id", -1));
            if (at < 0) {
                return refusal(404, "The vehicle is not registered to this wallet");
            }
            JSONObject vehicle = vehicles.getJSONObject(at);
            int hours = c.body.optInt("hours", 0);
            double amount = c.body.optDouble("amount", 0);
            double due = vehicleType(s, vehicle.getString("vehicle_type")).getInt("fare") * (double) hours;
            if (hours < 1 || amount != due) {
                return refusal(422, "The amount does not match the fare for " + hours + " hour(s)");
            }
            String label = "Parking " + vehicle.getString("vehicle_number") + " at " + terminal;
            int status = s.pay(c.msisdn, "TENAGA:" + terminal, amount, "TX_CIMP", label);
            if (status != 5) {
                return refusal(status, status == 51 ? "Your balance is not sufficient."
                        : "The amount is over your transaction limit.");
            }
            return StubServer.ok(paymentReply(5, String.format("Parking fee of LKR %.2f paid for %s (%d hour(s)) at terminal %s. Reference %s.",
                    amount, vehicle.getString("vehicle_number"), hours, terminal, s.lastSerial()), s.lastSerial()));
        });
    }

    /** Update and delete of one reminder: the app puts the id in the path, so each id has its routes. */
    private static void reminderRoutes(final StubServer s, final int id) {
        s.route("POST", "/api/v3/updatereminders/" + id, c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            String problem = checkReminder(c.body);
            if (problem != null) {
                return new StubServer.Reply(422, obj("message", problem));
            }
            synchronized (s) {
                JSONArray list = list(s, c.msisdn, "reminders");
                int at = find(list, "reminder_id", id);
                if (at < 0) {
                    return new StubServer.Reply(404, obj("message", "No such reminder"));
                }
                fillReminder(list.getJSONObject(at), c.body);
            }
            return StubServer.ok(obj("message", "Reminder updated", "reminder_id", id));
        });
        s.route("DELETE", "/api/v3/deletereminder/" + id, c -> {
            if (c.msisdn == null) {
                return StubServer.unauthorized();
            }
            synchronized (s) {
                JSONArray list = list(s, c.msisdn, "reminders");
                int at = find(list, "reminder_id", id);
                if (at < 0) {
                    return new StubServer.Reply(404, obj("message", "No such reminder"));
                }
                list.remove(at);
            }
            return StubServer.ok(obj("message", "Reminder deleted"));
        });
    }

    /** What is wrong with a reminder the app sent, or null. */
    private static String checkReminder(JSONObject body) {
        if (body.optString("title").trim().isEmpty()) {
            return "The title is required";
        }
        double amount;
        try {
            amount = Double.parseDouble(body.optString("amount"));
        } catch (NumberFormatException e) {
            return "The amount is not a number";
        }
        if (amount < 0) {
            return "The amount is negative";
        }
        if (body.optLong("date_time", 0) <= 0) {
            return "The date is required";
        }
        if (body.optString("account_number").trim().isEmpty()) {
            return "The account number is required";
        }
        if (!REPEATS.contains(body.optString("remind_repeat"))) {
            return "Unknown repeat " + body.optString("remind_repeat");
        }
        String payment = body.optString("payment");
        int type = payment.isEmpty() ? 0 : body.optInt("payment", -1);
        if (type < 0 || type >= TX_TYPES.size() || !TX_TYPES.get(type).equals(body.optString("tx_type_code"))) {
            return "The payment type does not match the transaction type";
        }
        return null;
    }

    private static JSONObject fillReminder(JSONObject reminder, JSONObject body) {
        String payment = body.optString("payment");
        StubServer.put(reminder, "title", body.optString("title").trim());
        StubServer.put(reminder, "amount", Double.parseDouble(body.optString("amount")));
        StubServer.put(reminder, "date_time", String.valueOf(body.optLong("date_time")));
        StubServer.put(reminder, "payment", payment.isEmpty() ? 0 : body.optInt("payment"));
        StubServer.put(reminder, "account", body.optString("account"));
        StubServer.put(reminder, "account_number", body.optString("account_number"));
        StubServer.put(reminder, "tx_type_code", body.optString("tx_type_code"));
        StubServer.put(reminder, "provider_name", body.optString("provider_name"));
        StubServer.put(reminder, "remind_repeat", body.optString("remind_repeat"));
        StubServer.put(reminder, "notes", body.optString("notes"));
        return reminder;
    }

    /** The wallet's list under the name, made when missing. */
    static synchronized JSONArray list(StubServer s, String msisdn, String name) {
        JSONObject account = s.account(msisdn);
        JSONArray list = account.optJSONArray(name);
        if (list == null) {
            list = new JSONArray();
            StubServer.put(account, name, list);
        }
        return list;
    }

    private static int find(JSONArray list, String key, Object value) {
        for (int i = 0; i < list.length(); i++) {
            if (String.valueOf(value).equals(list.optJSONObject(i).optString(key))) {
                return i;
            }
        }
        return -1;
    }

    private static boolean contains(JSONArray list, String value) {
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.optString(i).equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject vehicleType(StubServer s, String type) {
        JSONArray types = s.data().optJSONArray("tenaga_vehicle_types");
        int at = types == null ? -1 : find(types, "type", type);
        return at < 0 ? null : types.optJSONObject(at);
    }

    private static JSONObject paymentReply(int status, String description, String reference) {
        return StubServer.result(obj("submitCustomerTransactionRequestResponse", obj("return",
                obj("status", status, "description", description, "transactionId", reference))));
    }

    /** A refused payment: HTTP 400 with the status and its reason in the payment reply. */
    private static StubServer.Reply refusal(int status, String description) {
        return new StubServer.Reply(400, paymentReply(status, description, ""));
    }
}
