"""Stand-in for the fleet HTTP API gate (app_gate_android.php), for local runs and tests.

This is NOT the real server. It follows the replies the app's DriverApiClient expects
and keeps everything in memory only (nothing is written to disk; a restart forgets all).

POST (any path) a JSON object with "action" and "appID": start_trip, end_trip and location
answer {"ok": true, "tripID": N}; sync_batch answers {"ok": true, "processedClientIds": [...],
"tripMappings": {key: id}}. Errors: 404 unknown_trip, 400 unknown_action, 400 invalid_json.
GET (any path) answers {"requests": [...], "trips": [...]}: everything received so far.

Run: python3 stubs/fleet_api.py [--port 8765]
"""

import argparse
import json
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

TRIP_ACTIONS = ("start_trip", "end_trip", "location")
POINT_FIELDS = ("eventTime", "timestamp", "lat", "lng", "accuracy", "speed")


class UnknownAction(Exception):
    pass


class FleetState:
    """Received requests and trips, shared by all request threads."""

    def __init__(self):
        self.lock = threading.Lock()
        self.requests = []   # every parsed POST body, in arrival order
        self.trips = {}      # trip id -> trip record
        self.by_key = {}     # localTripKey -> trip id
        self.next_id = 1

    def find_trip(self, event):
        # tripID first: queued events may carry a key like "trip_42" with tripID 42.
        trip_id = as_int(event.get("tripID"))
        if trip_id in self.trips:
            return self.trips[trip_id]
        key = event.get("localTripKey")
        if key in self.by_key:
            return self.trips[self.by_key[key]]
        return None

    def start_trip(self, event, app_id):
        trip = self.find_trip(event)
        if trip is not None:
            return trip  # already known: answer the same trip again
        key = event.get("localTripKey")
        trip = {"id": self.next_id, "appID": app_id, "localTripKey": key,
                "startedAt": event.get("eventTime"), "ended": False,
                "endedAt": None, "points": []}
        self.next_id += 1
        self.trips[trip["id"]] = trip
        if key:
            self.by_key[key] = trip["id"]
        add_point(trip, event)
        return trip

    def apply(self, event, app_id):
        """Apply one trip action; returns the trip, or None when the trip is unknown."""
        action = event.get("action")
        if action not in TRIP_ACTIONS:
            raise UnknownAction(action)
        if action == "start_trip":
            return self.start_trip(event, app_id)
        trip = self.find_trip(event)
        if trip is None:
            return None
        add_point(trip, event)
        if action == "end_trip" and not trip["ended"]:
            trip["ended"] = True
            trip["endedAt"] = event.get("eventTime")
        return trip

    def sync_batch(self, body):
        processed, mappings = [], {}
        events = body.get("events")
        for event in events if isinstance(events, list) else []:
            try:
                trip = self.apply(event, body.get("appID")) if isinstance(event, dict) else None
            except UnknownAction:
                trip = None
            if trip is None:
                continue  # not applied: left out, so the app keeps it queued
            processed.append(event.get("clientId"))
            if event.get("localTripKey"):
                mappings[event["localTripKey"]] = trip["id"]
        return {"ok": True, "processedClientIds": processed, "tripMappings": mappings}


def as_int(value):
    try:
        return int(value)
    except (TypeError, ValueError):
        return 0


def add_point(trip, event):
    # Only events with a position become points.
    if "lat" in event and "lng" in event:
        point = {"action": event.get("action")}
        point.update({f: event[f] for f in POINT_FIELDS if f in event})
        trip["points"].append(point)


STATE = FleetState()


class Handler(BaseHTTPRequestHandler):
    def log_message(self, format, *args):
        pass  # quiet

    def reply(self, status, payload):
        data = json.dumps(payload).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        with STATE.lock:  # serialise under the lock, so the snapshot is consistent
            data = json.dumps({"requests": STATE.requests, "trips": list(STATE.trips.values())})
        self.reply(200, json.loads(data))

    def do_POST(self):
        length = as_int(self.headers.get("Content-Length"))
        raw = self.rfile.read(length) if length > 0 else b""
        try:
            body = json.loads(raw.decode("utf-8"))
        except (UnicodeDecodeError, ValueError):
            body = None
        if not isinstance(body, dict):
            return self.reply(400, {"ok": False, "error": "invalid_json"})

        with STATE.lock:
            STATE.requests.append(body)
            action = body.get("action")
            if action == "sync_batch":
                status, payload = 200, STATE.sync_batch(body)
            else:
                try:
                    trip = STATE.apply(body, body.get("appID"))
                    if trip is None:
                        status, payload = 404, {"ok": False, "error": "unknown_trip"}
                    else:
                        status, payload = 200, {"ok": True, "tripID": trip["id"]}
                except UnknownAction:
                    status, payload = 400, {"ok": False, "error": "unknown_action"}
        self.reply(status, payload)


def main():
    parser = argparse.ArgumentParser(description="In-memory stand-in for the fleet API gate.")
    parser.add_argument("--port", type=int, default=8765)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    port = server.server_address[1]  # --port 0 takes a free port
    print(f"fleet API stand-in listening on http://127.0.0.1:{port}/app_gate_android.php",
          flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        server.server_close()


if __name__ == "__main__":
    main()
