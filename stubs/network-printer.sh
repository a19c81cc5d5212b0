#!/usr/bin/env bash
# Stand-in network receipt printer, a device this machine lacks. It makes the network namespace "printer" at
# 10.91.0.2, joined to this machine (10.91.0.1) by a veth pair, since the hub holds TCP 9100 here; listens there on
# TCP 9100, appends each job to the file $1 (default target/network-printer.bin) and prints its size.
# Ctrl-C ends it and removes the namespace. Needs root, iproute2 and python3.
set -e
out=$(realpath -m "${1:-target/network-printer.bin}") && mkdir -p "${out%/*}"
ip netns add printer
trap 'ip netns del printer' EXIT
ip link add hub0 type veth peer name printer0 netns printer
ip addr add 10.91.0.1/24 dev hub0 && ip link set hub0 up
ip -n printer addr add 10.91.0.2/24 dev printer0 && ip -n printer link set printer0 up
echo "Network printer listening on 10.91.0.2:9100, jobs go to $out"
ip netns exec printer python3 -c '
import socket, sys
server = socket.create_server(("10.91.0.2", 9100))
while True:
    c, a = server.accept()
    with c: job = b"".join(iter(lambda: c.recv(4096), b""))
    with open(sys.argv[1], "ab") as f: f.write(job)
    print(f"Job of {len(job)} bytes from {a[0]}", flush=True)
' "$out"
