#!/usr/bin/env python3
# Stand-in for the app's data server: serves GET .../sync/{data_version} and .../times/{stop_id} from data.json.
"""Stand-in for the app's backend, for runs and tests on this machine.

Usage: python3 server.py [--port N] [--data FILE]

Listens on 127.0.0.1 (port 0 picks a free one) and prints one line
"listening on http://127.0.0.1:<port>/". Any path prefix (e.g. /v5/) is ignored.

- GET .../sync/{data_version}: the whole data set with status "ok" when the asked version is
  older than the data file's data_version, else status "up_to_date".
- GET .../times/{stop_id}: the next two arrivals of every route that passes the stop (and does not
  end there), worked out from the clock and the line's timetable: departures from the first stop
  every "frequency" minutes between "first_departure" and "last_departure", then
  "minutes_per_stop" to each following stop. "data_sources" holds every company with its data
  file "status" ("ok" when absent); an "unavailable" company or one with a "times_off_page" sends
  no arrivals, and a stop whose lines all belong to companies with a "times_off_page" answers
  status "ko" with ERROR_CODE_FEATURE_DISABLED_BY_COMPANY and that page.
"""

import argparse
import json
import os
import re
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SYNC_PATH = re.compile(r"/sync/(\d+)/?$")
TIMES_PATH = re.compile(r"/times/(-?\d+)/?$")
ARRIVALS_PER_ROUTE = 2


def minutes_of(hh_mm):
    hours, minutes = hh_mm.split(":")
    return int(hours) * 60 + int(minutes)


def sync_response(data, asked_version):
    if asked_version >= data["data_version"]:
        return {"status": "up_to_date"}
    result = {key: data[key] for key in ("stops", "lines", "companies", "fares")}
    return {"status": "ok", "data_version": data["data_version"], "result": result}


def times_response(data, stop_id, now):
    stop_names = {stop["id"]: stop["name"] for stop in data["stops"]}
    # Minutes since local midnight, with seconds
    now_minutes = now.tm_hour * 60 + now.tm_min + now.tm_sec / 60
    companies = {company["id"]: company for company in data["companies"]}
    served = set()
    arrivals = []
    for line in data["lines"]:
        company = companies[line["company_id"]]
        timetable = data["timetables"][line["id"]]
        first = minutes_of(timetable["first_departure"])
        last = minutes_of(timetable["last_departure"])
        departures = range(first, last + 1, timetable["frequency"])
        for route in line["routes"]:
            stops = route["stops"]
            if stop_id in stops:
                served.add(company["id"])
            if company.get("status") == "unavailable" or "times_off_page" in company:
                continue
            # A route that ends at this stop takes nobody from it
            if stop_id not in stops[:-1]:
                continue
            offset = stops.index(stop_id) * data["minutes_per_stop"]
            # Yesterday's late departures may still be on their way; tomorrow's come after the last one
            times = sorted(departure + offset + day * 1440
                           for day in (-1, 0, 1) for departure in departures
                           if departure + offset + day * 1440 >= now_minutes)
            for arrival in times[:ARRIVALS_PER_ROUTE]:
                arrivals.append({
                    "id": line["id"],
                    "destination": stop_names[stops[-1]],
                    "time_left": int(arrival - now_minutes),
                    "source": line["company_id"],
                })
    arrivals.sort(key=lambda arrival: arrival["time_left"])
    if served and all("times_off_page" in companies[company_id] for company_id in served):
        page = companies[min(served)]["times_off_page"]
        return {"status": "ko", "error": {"code": "ERROR_CODE_FEATURE_DISABLED_BY_COMPANY", "description": page}}
    data_sources = [{"id": company["id"], "status": company.get("status", "ok")}
                    for company in data["companies"]]
    return {"status": "ok", "result": {"next_arrivals": arrivals, "data_sources": data_sources}}


def make_handler(data):
    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            path = self.path.split("?", 1)[0]
            sync = SYNC_PATH.search(path)
            times = TIMES_PATH.search(path)
            if sync:
                self.send_json(sync_response(data, int(sync.group(1))))
            elif times:
                self.send_json(times_response(data, int(times.group(1)), time.localtime()))
            else:
                self.send_error(404)

        def send_json(self, body):
            payload = json.dumps(body, ensure_ascii=False).encode("utf-8")
            self.send_response(200)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(payload)))
            self.end_headers()
            self.wfile.write(payload)

        def log_message(self, format, *args):
            pass

    return Handler


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the app's data server.")
    parser.add_argument("--port", type=int, default=0, help="port to listen on (0: any free port)")
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"),
                        help="data file (default: data.json beside this script)")
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as data_file:
        data = json.load(data_file)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(data))
    print("listening on http://127.0.0.1:%d/" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
