"""Stand-in for the app's backend server, for tests and local runs.

Serves every address the app's native library returns: base URL (env PARKINFO_SERVER, default
http://127.0.0.1:18080) + "/" + the native method's name without "FromJNI", plus
/GetGoogleDirections and /Icon/<rrggbb>.png (the link icons). Replies are computed from the
request and data.json; per-device state (favourites, push switch, car numbers, scores) is kept
in memory, keyed by PId. Start: python3 stubs/server/server.py
"""
import hashlib, json, math, os, re, struct, tempfile, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

BASE = os.environ.get("PARKINFO_SERVER") or "http://127.0.0.1:18080"
LOG = os.environ.get("PARKINFO_LOG") or os.path.join(tempfile.gettempdir(), "parkinfo_server.log")
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
LOTS = {p["id"]: p for p in DATA["lots"]}
STATE, LOCK = {}, threading.Lock()
# Count category of each InfoType's own spaces, as the detail fields name them (TotalCar, ...).
MAIN = {1: "Car", 2: "Car", 3: "Car", 4: "Car", 5: "Car", 6: "Motor", 7: "Motor", 8: "HeavyMotor",
        9: "Handicap", 10: "Handicap", 11: "Bike", 12: "Bus", 13: "Charging", 14: "Car", 15: "Car",
        16: "Car", 17: "Bus"}
ONLY_TOTAL = ("Bike", "Pregnancy", "Handicap")
FAV_GROUPS = (("Car", "1"), ("Moto", "6"), ("Street", "3"), ("Bus", "12"))  # GetFavoriteList keys
NORM = {"2": "1", "7": "6"}  # favourites of the "all lots" types are kept under the real-time type


class Err(Exception):
    """An answer whose Status is not Success; extra fields go into the body too."""
    def __init__(self, status, **extra):
        super().__init__(status)
        self.body = dict(Status=status, Result=extra.pop("Result", []), **extra)


def ok(result, **extra):
    return dict(Status="Success", Result=result, **extra)


def need(r, *keys):
    for k in keys:
        if not r.get(k).strip():
            raise Err(f"Err01 {k} is empty")
    return [r.get(k).strip() for k in keys]


def number(r, key):
    try:
        return float(need(r, key)[0])
    except ValueError:
        raise Err(f"Err01 {key} is not a number")


def pid_of(device_id):
    return hashlib.sha1(device_id.encode("utf-8")).hexdigest()[:12]


def state(pid):
    return STATE.setdefault(pid, {"IsOpen": "1", "fav": [], "cars": []})


def now():
    return time.strftime("%Y-%m-%d %H:%M:%S")


def log(line):
    line = f"{now()} {line}"
    print(line, flush=True)
    with LOCK, open(LOG, "a", encoding="utf-8") as f:
        f.write(line + "\n")


def metres(lat1, lon1, lat2, lon2):
    """Haversine distance on the WGS84 equatorial radius, as the app's getDistance."""
    a, b = math.radians(lat1), math.radians(lat2)
    h = math.sin((a - b) / 2) ** 2 + math.cos(a) * math.cos(b) * math.sin(math.radians(lon1 - lon2) / 2) ** 2
    return 2 * math.asin(math.sqrt(h)) * 6378137.0


# --- lots
def free(p):
    """Free spaces, None when unknown; a smart space (sp 1 taken, 2 free, 3 no data) has one."""
    return {1: 0, 2: 1}.get(p["sp"]) if "sp" in p else p.get("free")


def level(p):
    """FullRateLevel: 1 red (<=10% free), 2 yellow (<=30%), 3 green; -13/-12/-11 the same colours
    estimated where counts are unknown (data "est" 1/2/3); 0 (blue) with neither."""
    f, tot = free(p), p.get("tot", 1)
    if f is None:
        return p["est"] - 14 if "est" in p else 0
    share = f / tot if tot else 0
    return 1 if share <= 0.1 else 2 if share <= 0.3 else 3


def fee(p, en):
    return None if "rate" not in p else f"NT${p['rate']}/hr" if en else f"每小時{p['rate']}元"


def open_time(p, en):
    o = p.get("open", "24h")
    return ("24 hours" if en else "24小時") if o == "24h" else o


def lot(p, en, info_type=None):
    """One lot with every field parseParkingData reads. Absent texts are JSON null, which the app
    reads as "null" (its marker for "none"), except IndustryID, which it wants empty."""
    f, tot = free(p), p.get("tot", 1)
    d = {"ParkId": p["id"], "ParkName": p["n"][en], "InfoType": info_type or str(p["t"]),
         "DataType": p.get("dt", "1"), "TotalNum": tot, "RemainderNum": -9 if f is None else f,
         "FullRate": -9 if f is None or not tot else round(100.0 * (tot - f) / tot, 1), "FullRateLevel": level(p),
         "AvailableParkingSpaces": p.get("sp", 0), "IndustryID": p.get("ind", ""),
         "Lat": p["lat"], "Lon": p["lon"], "WKT": p.get("wkt"), "OpenTime": open_time(p, en),
         "ChargeableTime": (("Mon-Sat " if en else "週一至週六 ") + "08:00-20:00") if p["t"] in (3, 5, 12, 17) else None,
         "Fee": fee(p, en), "Remark": p["rm"][en] if "rm" in p else None,
         "ParkAddr": p["a"][en] if "a" in p else None, "UpdateTime": now()}
    if "v" in p:  # shared parking: vendor fields, and Remark carries the vendor's booking URL
        d.update(VendorName=p["v"][en], VendorLogParameter=p["vl"], Remark=p["url"])
    return d


def find_lot(r):
    if need(r, "ParkId")[0] not in LOTS:
        raise Err("Err03 no such ParkId")
    return LOTS[r.get("ParkId").strip()]


def selector(r):
    """Which lots a query's InfoType covers (all when empty), and the InfoType they are answered
    as: 2 (all car lots) also takes the plain real-time car lots (1), 7 the scooter ones (6)."""
    t = r.get("InfoType").strip()
    if t and t not in {str(k) for k in MAIN}:
        raise Err("Err01 unknown InfoType")
    wider = {"2": 1, "7": 6}.get(t)
    return (lambda p: not t or str(p["t"]) == t or (p["t"] == wider and p.get("dt", "1") == "1")), \
        (t if wider else None)


def GetParking(r):
    lat, lon, rng = number(r, "CenterLat"), number(r, "CenterLon"), number(r, "Range")
    covers, as_type = selector(r)
    near = sorted((metres(lat, lon, p["lat"], p["lon"]), p["id"]) for p in DATA["lots"] if covers(p))
    return ok([lot(LOTS[i], r.en, as_type) for d, i in near if d <= rng])


def KeywordToGetParking(r):
    word = need(r, "Keyword")[0].lower()
    covers, as_type = selector(r)
    return ok([lot(p, r.en, as_type) for p in DATA["lots"] if covers(p)
               and any(word in s.lower() for s in p["n"] + p.get("a", []))])


def GetRegion(r):
    return ok([{"RegionName": z, "RegionNameEn": e, "Lat": la, "Lon": lo} for z, e, la, lo in DATA["regions"]])


def GetFavoriteInfo(r):
    """Detail fields as parseParkingDetailData reads them: Total<Kind> with Remainder<Kind> (-9 when
    unknown), totals only for Bike/Pregnancy/Handicap, then HeightLimit, Tel, Address, OpenTime,
    Fee, Remark and UpdateTime; absent ones are left out."""
    p, en = find_lot(r), r.en
    d = {"ParkName": p["n"][en], "DataType": p.get("dt", "1")}
    counts = {MAIN[p["t"]]: [p.get("tot", 1), free(p)]}
    counts.update(p.get("x", {}))
    for kind, v in counts.items():
        total, left = v if isinstance(v, list) else (v, None)
        d["Total" + kind] = total
        if kind not in ONLY_TOTAL:
            d["Remainder" + kind] = -9 if left is None else left
    extra = {"HeightLimit": p.get("hl") and (f"{p['hl']} m" if en else f"{p['hl']}公尺"), "Tel": p.get("tel"),
             "Address": p["a"][en] if "a" in p else None, "OpenTime": open_time(p, en), "Fee": fee(p, en),
             "Remark": p["rm"][en] if "rm" in p else None, "UpdateTime": now()}
    d.update((k, v) for k, v in extra.items() if v)
    return ok([d])


def GetParkingEntrance(r):
    return ok([{"EntranceName": e[1] if r.en else e[0], "Lat": e[2], "Lon": e[3], "Angle": e[4]}
               for e in find_lot(r).get("ent", [])])


# --- favourites
def GetFavoriteEdit(r):
    pid, info_type, mode = need(r, "PId", "InfoType", "Mode")
    if mode not in ("1", "2"):
        raise Err("Err01 Mode must be 1 or 2", Mode=mode)
    p, kind = LOTS.get(r.get("ParkId").strip()), NORM.get(info_type, info_type)
    if not p or NORM.get(str(p["t"]), str(p["t"])) != kind or kind not in dict(FAV_GROUPS).values() \
            or p.get("dt", "1") != "1":
        raise Err("Err03 this lot cannot be a favourite", Mode=mode)
    key = [kind, p["id"]]
    with LOCK:
        favs = state(pid)["fav"]
        if (key in favs) == (mode == "1"):
            raise Err("Err03 already a favourite" if mode == "1" else "Err03 not a favourite", Mode=mode)
        favs.append(key) if mode == "1" else favs.remove(key)
    return ok([{"ParkId": p["id"], "InfoType": kind}], Mode=mode)


def GetFavoriteList(r):
    """Result [{"Car": [...], "Moto": [...], "Street": [...], "Bus": [...]}], every key present."""
    pid = need(r, "PId")[0]
    with LOCK:
        favs = list(state(pid)["fav"])
    return ok([{g: [lot(LOTS[i], r.en, t) for k, i in favs if k == t] for g, t in FAV_GROUPS}])


# --- device, settings, notifications
def SendDeviceInfo(r):
    dev = need(r, "DeviceId")[0]
    with LOCK:
        state(pid_of(dev)).update(token=r.get("DeviceToken"), type=r.get("DeviceType"))
    return ok([{"PId": pid_of(dev)}])


def SendSetting(r):
    dev, is_open = need(r, "DeviceId", "IsOpen")
    if is_open not in ("0", "1"):
        raise Err("Err01 IsOpen must be 0 or 1")
    with LOCK:
        state(pid_of(dev)).update(token=r.get("DeviceToken"), type=r.get("DeviceType"), IsOpen=is_open)
    return ok([{"PId": pid_of(dev)}])


def GetSetting(r):
    with LOCK:
        return ok([{"IsOpen": state(need(r, "PId")[0])["IsOpen"]}])


def car_ok(c):
    """The app's own rule: a hyphen neither first nor last, otherwise ASCII letters and digits;
    its input takes at most 10 characters. CarType is C (car) or M (scooter)."""
    no = str(c.get("CarNo", "")) if isinstance(c, dict) else ""
    return (0 < no.find("-") < len(no) - 1 and len(no) <= 10 and re.fullmatch(r"[0-9A-Za-z]+", no.replace("-", ""))
            and c.get("CarType") in ("C", "M"))


def GetNotificationService(r):
    pid, mode = need(r, "PId", "Mode")
    with LOCK:
        cars = state(pid)["cars"]
        if mode == "2":
            new = r.raw.get("CarInfo", [])
            try:
                new = json.loads(new) if isinstance(new, str) else new
            except ValueError:
                new = None
            if not isinstance(new, list) or len(new) > 3:
                raise Err("Err02 at most 3 cars", Result=list(cars))
            if not all(car_ok(c) for c in new):
                raise Err("Err02 invalid CarNo or CarType", Result=list(cars))
            cars[:] = [{"CarNo": str(c["CarNo"]), "CarType": c["CarType"]} for c in new]
        elif mode != "1":
            raise Err("Err01 Mode must be 1 or 2")
        if not cars:
            raise Err("Err03 no cars")
        return ok(list(cars))


def AppScore(r):
    dev, score = need(r, "DeviceId", "Score")
    with LOCK:
        state(pid_of(dev))["score"] = score
    log(f"AppScore {dev} {score}")
    return ok([{"PId": pid_of(dev), "Score": score}])


def CheckVersion(r):
    """Newest version and its message; Message is empty when the caller's Version is that one."""
    v = DATA["version"]
    mine = r.get("Version").strip()
    key = lambda s: [int(x) for x in re.findall(r"\d+", s)]
    return ok([{"Version": v["v"], "Message": "" if mine and key(mine) >= key(v["v"]) else v["msg"][r.en]}])


def SendUseRate(r):
    dev, item = r.get("DeviceId").strip(), need(r, "Item")[0]
    log(f"UseRate {dev} {item}")
    return ok([])


def ProblemReturn(r):
    kinds = [k for k in r.get("Type").replace(" ", "").split(",") if k]
    if not kinds or not set(kinds) <= {"1", "2", "3", "4"}:
        raise Err("Err01 Type is empty or unknown")
    if "4" in kinds and not r.get("Message").strip():
        raise Err("Err04 Message is empty")
    log(f"Problem {r.get('DeviceId')} park={r.get('ParkId')} type={','.join(kinds)} {r.get('Message')!r}")
    return ok([])


# --- news, links, icons
def GetNews(r):
    mode, en = r.get("Mode").strip(), r.en
    items = sorted(DATA["news"], key=lambda n: n[1], reverse=True)
    if mode == "0":
        return ok([{"NewsId": i, "NewsTitle": t[en], "StartTime": s, "EndTime": e} for i, s, e, t, c, u in items])
    if mode != "1":
        raise Err("Err01 Mode must be 0 or 1")
    nid = need(r, "NewsId")[0]
    for i, s, e, t, c, u in items:
        if i == nid:
            return ok([{"NewsId": i, "NewsTitle": t[en], "NewsContent": c[en], "StartTime": s, "EndTime": e, "NewsURL": u}])
    raise Err("Err03 no such NewsId")


# Strong colours that stand out from the white page and from each other, one per link in turn.
ICON_COLOURS = ("d32f2f", "1976d2", "388e3c", "f57c00", "7b1fa2", "00838f", "5d4037", "c2185b")


def GetLinks(r):
    kind = r.get("Type").strip()
    if kind not in DATA["links"]:
        raise Err("Err01 Type must be Links or Payment")
    host = r.handler.headers.get("Host") or urlsplit(BASE).netloc
    return ok([{"Info": [{"ItemName": it[1 + lang], "URL": it[3], "AppURLScheme": it[4],
                          "IconURL": f"http://{host}/Icon/{ICON_COLOURS[n % len(ICON_COLOURS)]}.png",
                          "LogParameter": it[5], "ItemType": str(it[0])} for n, it in enumerate(DATA["links"][kind])]}
               for lang in (0, 1)])


def png(rgb, size=48):
    """A solid-colour RGB square as PNG bytes."""
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    rows = (b"\0" + bytes(rgb) * size) * size
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


# --- directions
def GetGoogleDirections(r):
    """Google's directions shape with 1-3 steps: along the longer axis first, then a turn toward the
    destination (left/right from the cross product), then arrival."""
    try:
        (la0, lo0), (la1, lo1) = [[float(x) for x in r.get(k).split(",")] for k in ("origin", "destination")]
    except ValueError:
        return {"status": "INVALID_REQUEST", "routes": []}
    zh = not r.get("language").startswith("en")
    dx, dy = (lo1 - lo0) * 111320 * math.cos(math.radians(la0)), (la1 - la0) * 110574
    sgn = lambda v: 1 if v >= 0 else -1
    legs = [((sgn(dx), 0), abs(dx), (la0, lo1)), ((0, sgn(dy)), abs(dy), (la1, lo1))]
    if abs(dy) > abs(dx):
        legs = [((0, sgn(dy)), abs(dy), (la1, lo0)), ((sgn(dx), 0), abs(dx), (la1, lo1))]
    legs = [g for g in legs if g[1] >= 15]
    names = {(0, 1): ("北", "north"), (0, -1): ("南", "south"), (1, 0): ("東", "east"), (-1, 0): ("西", "west")}
    dist = lambda m: {"text": (f"{m / 1000:.1f} 公里" if zh else f"{m / 1000:.1f} km") if m >= 1000
                      else (f"{round(m)} 公尺" if zh else f"{round(m)} m"), "value": round(m)}
    mins = lambda m: {"text": f"{max(1, round(m / 500))} {'分鐘' if zh else 'min'}", "value": round(m / 8.3)}
    steps, start = [], {"lat": la0, "lng": lo0}

    def step(html, m, end, maneuver=None):
        s = {"html_instructions": html, "distance": dist(m), "duration": mins(m), "start_location": dict(start),
             "end_location": {"lat": end[0], "lng": end[1]}, "travel_mode": "DRIVING"}
        if maneuver:
            s["maneuver"] = maneuver
        steps.append(s)
        start.update(s["end_location"])

    for n, (v, m, end) in enumerate(legs):
        if n == 0:
            step(f"往<b>{names[v][0]}</b>行駛" if zh else f"Head <b>{names[v][1]}</b>", m, end)
        else:
            left = legs[0][0][0] * v[1] - legs[0][0][1] * v[0] > 0
            side = ("左轉", "Turn left", "turn-left") if left else ("右轉", "Turn right", "turn-right")
            step(f"<b>{side[0]}</b>" if zh else f"<b>{side[1]}</b>", m, end, side[2])
    step("抵達<b>目的地</b>" if zh else "Arrive at your <b>Destination</b>", 0, (la1, lo1))
    total = sum(m for v, m, e in legs)
    return {"status": "OK", "routes": [{"summary": "", "legs": [{
        "distance": dist(total), "duration": mins(total),
        "start_location": {"lat": la0, "lng": lo0}, "end_location": {"lat": la1, "lng": lo1}, "steps": steps}]}]}


ROUTES = {f.__name__: f for f in (
    SendUseRate, KeywordToGetParking, GetRegion, GetParking, AppScore, GetNews, CheckVersion, GetLinks,
    ProblemReturn, GetFavoriteList, GetFavoriteInfo, GetFavoriteEdit, GetSetting, SendSetting,
    GetParkingEntrance, SendDeviceInfo, GetNotificationService, GetGoogleDirections)}


class Request:
    """Request parameters: query string plus form or JSON body; a missing key falls back to a
    header of that name, then to ""."""
    def __init__(self, raw, handler):
        self.raw, self.handler = raw, handler
        self.en = self.get("Lang").strip() == "en"

    def get(self, key):
        v = self.raw.get(key, self.handler.headers.get(key, ""))
        return v if isinstance(v, str) else "" if v is None else json.dumps(v) if isinstance(v, (list, dict)) else str(v)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.answer()

    do_POST = do_GET

    def send(self, code, body, ctype="application/json; charset=utf-8"):
        data = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def read_body(self):
        if "chunked" not in (self.headers.get("Transfer-Encoding") or "").lower():
            return self.rfile.read(int(self.headers.get("Content-Length") or 0))
        data = b""
        while True:  # chunked upload: hex size line, data, CRLF; a 0 size ends it
            size = int(self.rfile.readline().split(b";")[0], 16)
            data += self.rfile.read(size)
            self.rfile.readline()
            if not size:
                return data

    def answer(self):
        url = urlsplit(self.path)
        parts = [s for s in url.path.split("/") if s]
        if len(parts) >= 2 and parts[-2] == "Icon":
            m = re.fullmatch(r"([0-9a-fA-F]{6})\.png", parts[-1])
            return self.send(200, png(bytes.fromhex(m.group(1))), "image/png") if m else self.send(404, b"", "image/png")
        fn = ROUTES.get(parts[-1] if parts else "")
        if not fn:
            return self.send(404, {"Status": "Err00 unknown address"})
        raw = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        body = self.read_body().decode("utf-8", "replace")
        try:
            if "json" in (self.headers.get("Content-Type") or "") or body.lstrip().startswith("{"):
                raw.update(json.loads(body or "{}"))
            else:
                raw.update({k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()})
            reply = fn(Request(raw, self))
        except Err as e:
            reply = e.body
        except (ValueError, TypeError, AttributeError):
            reply = {"Status": "Err01 unreadable request", "Result": []}
        self.send(200, reply)


def main():
    url = urlsplit(BASE)
    ThreadingHTTPServer.allow_reuse_address = True
    server = ThreadingHTTPServer((url.hostname or "127.0.0.1", url.port or 80), Handler)
    print(f"parkinfo stand-in server on {BASE} (log {LOG})", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
