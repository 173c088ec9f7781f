# The app's engine, for Chaquopy or Jython 2.7.
import json, math, os, threading, time
try:
    from urllib.request import Request, urlopen
except ImportError:
    from urllib2 import Request, urlopen

LOCK = threading.RLock()
config = {}
state = {}


def _save():
    with open(config["path"], "w") as target:
        json.dump(state, target)


def _post(url, body):
    request = Request(url, json.dumps(body).encode(), {"Content-Type": "application/json"})
    return json.loads(urlopen(request, timeout=10).read().decode())


def _days_left():
    return max(0, int(math.ceil((state["until"] - time.time()) / 86400)))


def init(files_dir, install_id, license_server):
    config.update(path=os.path.join(files_dir, "engine.json"), install_id=install_id, server=license_server)
    with LOCK:
        resume_background()
        state.setdefault("until", time.time() + 5 * 86400)
        _save()


def resume_background():
    with LOCK:
        state.clear()
        state.update(orders=[], broker="")
        if os.path.exists(config["path"]):
            with open(config["path"]) as source:
                state.update(json.load(source))


def _activate(request):
    answer = _post(config["server"] + "/activate",
                   {"install_id": config["install_id"], "code": request.get("code")})
    if answer.get("ok") is not True:
        raise ValueError("Renewal code refused: %s" % answer.get("error"))
    state["until"] = max(state["until"], answer["until"])


def _broker(request):
    state["broker"] = request.get("url", "").strip(" /")


def _add_order(request):
    symbol = request.get("symbol", "").strip().upper()
    quantity, price = float(request.get("quantity", 0)), float(request.get("price", 0))
    if not symbol or request.get("side") not in ("buy", "sell"):
        raise ValueError("An order needs a symbol and side buy or sell")
    if quantity <= 0 or price <= 0:
        raise ValueError("Quantity and price must be above 0")
    state["orders"].append({"id": len(state["orders"]) + 1, "symbol": symbol, "side": request["side"],
                            "quantity": quantity, "price": price, "status": "pending",
                            "at": request.get("at") or time.time()})


def _cancel_order(request):
    for order in state["orders"]:
        if order["id"] == request.get("id") and order["status"] == "pending":
            order["status"] = "cancelled"
            return
    raise ValueError("No pending order with that id")


ACTIONS = {"activate": _activate, "broker": _broker, "add_order": _add_order, "cancel_order": _cancel_order}


def dispatch(data):
    try:
        request = json.loads(data)
        action = request.get("action")
        with LOCK:
            if action != "status":
                if action != "activate" and not _days_left():
                    raise ValueError("Trial over: enter a renewal code")
                ACTIONS[action](request)
                _save()
            result = dict(ok=True, install_id=config["install_id"], days_left=_days_left(),
                          monitoring=ENGINE.running, broker=state["broker"], orders=state["orders"])
    except Exception as error:
        result = dict(ok=False, error=str(error))
    return json.dumps(result)


class Engine(object):
    running = False
    thread = None

    def start(self):
        with LOCK:
            self.running = True
            if not self.thread:
                self.thread = threading.Thread(target=self._run)
                self.thread.daemon = True
                self.thread.start()

    def pause(self):
        self.running = False

    def _run(self):
        while True:
            with LOCK:
                if not self.running:
                    self.thread = None
                    return
                broker, now = state["broker"], time.time()
                due = [o for o in state["orders"] if o["status"] == "pending" and o["at"] <= now and _days_left()]
            for order in due:
                try:
                    update = {"status": "sent", "broker_id": _post(broker + "/orders", order)["id"]}
                except Exception as error:
                    update = {"status": "failed", "reason": str(error)}
                with LOCK:
                    order.update(update)
                    _save()
            time.sleep(1)


ENGINE = Engine()
